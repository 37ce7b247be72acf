/*
 * Holds one cart entry's contents, contents type and description, set once by the constructor and
 * read back through getters.
 */
package com.seldavex.plugpdf.cartData;

public class CartData {
    private String contents;
    private String contentsType;
    private String description;

    public CartData(String contents, String contentsType, String description){
        this.contents = contents;
        this.contentsType = contentsType;
        this.description = description;
    }

    public String getContents(){
        return this.contents;
    }

    public String getContentsType(){
        return this.contentsType;
    }

    public String getDescription(){
        return this.description;
    }

}
