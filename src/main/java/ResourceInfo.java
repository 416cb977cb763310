/**
 * What a page was loaded from: its type, title and origin.
 */
public class ResourceInfo {
    public String kind;
    public String title;
    public String source;
}
