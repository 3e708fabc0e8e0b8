/*
 * Stand-in for the host platform's ResManager: returns the given text formatted with its
 * arguments; nothing is looked up by resource id. The real platform replaces it.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * @param text       the message text, with {0}, {1}, … for the arguments
     * @param resourceId the message id (not read here)
     * @param project    the resource project (not read here)
     * @param args       the arguments, in order
     * @return the text with each {n} replaced by the n-th argument
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
