// Stand-in for the host platform's resource texts: returns the text as written in the code.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
