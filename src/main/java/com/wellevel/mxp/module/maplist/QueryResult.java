/*
 * Keeps named columns of values: a HashMap ties each String key to an ArrayList, and each value
 * added under a key is appended to that key's list in order. Lists are created on the first add
 * for a key or taken whole from addAll, read back by index through the typed getters, and changed
 * with set, removeAt and remove. Every method catches its own exceptions, reports them through
 * MXPReportHandler, logs them under TAG, and then returns null, the given default or false instead
 * of throwing. The class-level generic casts are unchecked, so a list's element type depends only
 * on which add overload created it.
 */
package com.wellevel.mxp.module.maplist;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.ArrayList;
import java.util.HashMap;

public final class QueryResult {
    /**
     * Tag passed to LogUtil in every catch block below.
     */
    private static final String TAG = "HashMapList";
    /**
     * The only state; each value is an ArrayList whose element type is set by the first add
     * overload or addAll call for that key.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    
    //해시맵으로 구현된 자료구조에서 ArrayList<Object>를 넘겨받음
    public final ArrayList<Object> getList(String key){
        ArrayList<Object> result = null;
        if(map.containsKey(key)){
            // Returns the stored list itself with no copy, so caller changes show up in later
            // reads; an absent key gives null.
            result = (ArrayList<Object>) map.get(key);
        }
        return result;
    }
    
  //키 i 값의 값을 Object 형태로 넘겨받음
    private Object getObject(String key, int i){
        Object result = null;
        try{
            // A missing key returns null with no report; an index outside 0..size-1 throws inside
            // the try, is reported and logged, and also yields null.
            if(map.containsKey(key)){
                ArrayList<Object> ar = (ArrayList<Object>) map.get(key);
                result = (Object) ar.get(i);
            }
        } catch(Exception e){
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //키 스트링 i 값의 값을 넘겨 받음
    private Object getString(String key, int i){
        String result = null;
        try {
            if(map.containsKey(key)){
                // The generic cast is unchecked; the real String cast happens at ar.get(i), so a
                // non-String element throws ClassCastException, is reported, and null is returned.
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                result = ar.get(i);
            }
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //키 INT i 값의 값을 넘겨받음
    private int getInt(String key, int i, int defVal){
        int result = defVal;
        try {
            if(map.containsKey(key)){
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                // Reads expect String elements: a list built by add(key, int) holds Integer, so
                // the implicit String cast fails and defVal comes back; "12" parses to 12, while
                // "abc" throws NumberFormatException and also yields defVal.
                result = Integer.parseInt(ar.get(i));
            }
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //키 Boolean i 값의 값을 넘겨받음
    private boolean getBoolean(String key, int i, boolean defVal){
        boolean result = defVal;
        try {
            if(map.containsKey(key)){
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                // Boolean.parseBoolean does not throw on text: "TRUE" gives true, "yes" or null
                // give false; only a bad index or non-String element falls back to defVal.
                result = Boolean.parseBoolean(ar.get(i));
            }
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //키 double i 값의 값을 넘겨받음
    private double getDouble(String key, int i, double defVal){
        double result = defVal;
        try {
            if(map.containsKey(key)){
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                // A missing key, bad index or unparsable text all leave defVal, but only the last
                // two are reported.
                result = Double.parseDouble(ar.get(i));
            }
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //키 float i 값의 값을 넘겨받음
    private double getFloat(String key, int i, float defVal){
        float result = defVal;
        try {
            if(map.containsKey(key)){
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                // The float is widened to double on return, so a stored "0.1" comes back as
                // 0.10000000149011612, not 0.1.
                result = Float.parseFloat(ar.get(i));
            }
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //해쉬맵의 키만 받아볼 수 있다.
    public final String[] keys(){
        // Order follows HashMap iteration, not insertion; an empty map gives an empty array.
        Object[] strs = map.keySet().toArray();
        String[] result = new String[strs.length];
        int index = 0;
        
        for(Object o : strs){
            // Keys only enter through String parameters, so each cast here matches.
            result[index ++] = (String) o;
        }
        return result;
    }
    
    //해당 키의 i에 해당하는 값을 object형태로 set한다.
    //set에 대해 true or false를 리턴한다.
    private boolean set(String key, int i, Object value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Object> ar = (ArrayList<Object>) map.get(key);
                // ArrayList.set only replaces an existing element, so i must be below the list
                // size; it cannot append.
                ar.set(i, value);
                map.put(key, ar);
            }
            // Set outside the if, so an absent key returns true without storing anything; only an
            // exception, such as an out-of-range index, returns false.
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해당 키의 i에 해당하는 값을 String형태로 set한다.
  //set에 대해 true or false를 리턴한다.
    private boolean set(String key, int i, String value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                ar.set(i, value);
                // The list was already changed in place; this put stores the same reference back
                // under the same key.
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }

    //해당 키의 i에 해당하는 값을 int형태로 set한다.
    //set에 대해 true or false를 리턴한다.    
    private boolean set(String key, int i, int value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Integer> ar = (ArrayList<Integer>) map.get(key);
                // The int is boxed to Integer and written into whatever list the key holds, since
                // the cast checks nothing.
                ar.set(i, value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해당 키의 i에 해당하는 값을 boolean형태로 set한다.
  //set에 대해 true or false를 리턴한다.
    private boolean set(String key, int i, boolean value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Boolean> ar = (ArrayList<Boolean>) map.get(key);
                ar.set(i, value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해당 키의 i에 해당하는 값을 double형태로 set한다.
  //set에 대해 true or false를 리턴한다.
    private boolean set(String key, int i, double value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Double> ar = (ArrayList<Double>) map.get(key);
                ar.set(i, value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해당 키의 i에 해당하는 값을 float형태로 set한다.
  //set에 대해 true or false를 리턴한다.
    private boolean set(String key, int i, float value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Float> ar = (ArrayList<Float>) map.get(key);
                ar.set(i, value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //해쉬맵에 Array형식의 키 값쌍을 저장
    private boolean addAll(String key, ArrayList<Object> list){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Object> ar = (ArrayList<Object>) map.get(key);
                // Appends the given elements one by one in order; a null list throws on size(),
                // which is caught and gives false.
                for(int i = 0 ; i < list.size() ; i ++){
                    ar.add(list.get(i));                  
                }
                map.put(key, ar);
            } else {
                // An absent key stores the caller's list object itself, so later add calls for
                // this key append into that same list.
                map.put(key, list);
            }
            result = true;
        } catch(Exception e){
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log(TAG, e);
        }
        return result;
    }
    
//해쉬맵에 object형식의 키 값쌍을 저장
    private boolean add(String key, Object value){
        boolean result = false;
        try {
            // The first add for a key creates the list; later adds append, so equal values for one
            // key are kept as separate entries in order.
            if(map.containsKey(key)){
                ArrayList<Object> ar = (ArrayList<Object>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<Object> ar = new ArrayList<Object>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해쉬맵에 String형식의 키 값쌍을 저장
    public final boolean add(String key, String value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                // A key first filled by another overload receives the String anyway, so one list
                // can end up mixing element types.
                ArrayList<String> ar = (ArrayList<String>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<String> ar = new ArrayList<String>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해쉬맵에 int형식의 키 값쌍을 저장
    private boolean add(String key, int value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Integer> ar = (ArrayList<Integer>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<Integer> ar = new ArrayList<Integer>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해쉬맵에 boolean형식의 키 값쌍을 저장
    private boolean add(String key, boolean value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Boolean> ar = (ArrayList<Boolean>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<Boolean> ar = new ArrayList<Boolean>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해쉬맵에 double형식의 키 값쌍을 저장
    private boolean add(String key, double value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Double> ar = (ArrayList<Double>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<Double> ar = new ArrayList<Double>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
  //해쉬맵에 float형식의 키 값쌍을 저장
    private boolean add(String key, float value){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Float> ar = (ArrayList<Float>) map.get(key);
                ar.add(value);
                map.put(key, ar);
            } else {
                ArrayList<Float> ar = new ArrayList<Float>();
                ar.add(value);
                map.put(key, ar);
            }
            result = true;
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
     
    //ArrayList의 특정 인덱스의 값을 삭제
    private boolean removeAt(String key, int i){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                ArrayList<Object> ar = (ArrayList<Object>) map.get(key);
                // remove(int) removes by position and shifts later elements down: removing index 1
                // from [a, b, c] leaves [a, c]; an out-of-range index throws and gives false.
                ar.remove(i);
                map.put(key, ar);
                // Unlike set, true is returned only when the key exists and the removal succeeded.
                result = true;
            } 
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
    
    //ArrayList를 통째로 삭제 
    private boolean remove(String key){
        boolean result = false;
        try {
            if(map.containsKey(key)){
                // Drops the whole list for the key; an absent key returns false.
                map.remove(key);
                result = true;
            } 
        } catch(Exception e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log(TAG, e);
        }
        return result;
    }
}
