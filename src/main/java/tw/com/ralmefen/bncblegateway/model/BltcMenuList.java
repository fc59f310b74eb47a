package tw.com.ralmefen.bncblegateway.model;

/**
 * One row of a settings menu. Type 0 is a plain row, 1 a version row, 2 an info row.
 */
public class BltcMenuList {
    public String mTitle;
    public String mContent;
    public int Type;
}
