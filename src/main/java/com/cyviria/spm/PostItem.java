/*
 * Plain holder for one feed entry, with every text field initialized to an empty string.
 */
package com.cyviria.spm;

public class PostItem {
    public String updated="";
    public String title="";
    public String content="";
    public String img="";
    public String thumbnailUrl="";
    public String name="";
    public String fbid="";
    public String ctype="";

}
