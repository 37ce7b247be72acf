/*
 * Mutable result holder with a code, a JSON object, raw bytes and an object list, each with a
 * getter and a setter. The flag and date have getters only and are assigned only by a private
 * constructor, so an instance from the public constructor reports false and null for them.
 */
package com.wellevel.mxp.module.parser;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ParseResult {
    /**
     * Stays 0 until setCode is called.
     */
    private int code;
    private JSONObject json;
    private byte[] bytes;
    private ArrayList<Object> objects;

    public ParseResult(){}

    private ParseResult(int code, JSONObject json, byte[] bytes, ArrayList<Object> objects) {
        this.code = code;
        this.json = json;
        this.bytes = bytes;
        this.objects = objects;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public ArrayList<Object> getObjects() {
        return objects;
    }

    public void setObjects(ArrayList<Object> objects) {
        this.objects = objects;
    }

    private boolean flag;
    private Date date;

    public boolean getFlag() {
        return flag;
    }

    private ParseResult(boolean flag, Date date) {
        this.flag = flag;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    private static Parser defaultParser() {
        return null;
    }
}
