/*
 * Finds bytes inside a byte array. One search is a linear scan for a single byte; the other finds
 * a byte sequence with a prefix table in the Knuth-Morris-Pratt manner. It also holds kind, name
 * and length values set through its constructor and setters, and declares a set of string and int
 * constants.
 */
package com.wellevel.mxp.module.comm.socket.search;

public class ByteSearch
{
	private int kind;
	private String name;
	private int length;
	
	
	/* 옵션 정의 */
	private static String OP_NOT_EQUAL	= "!=";

	/* Invalid 값 */
	private static int INVALID_VALUE		= -100000000;

	/* 데이터 타입 */
	private static String TYPE_INT_NAME			= "int";
	private static String TYPE_FLOAT_NAME 		= "float";
	private static String TYPE_DOUBLE_NAME 		= "double";
	private static String TYPE_CHAR 					= "char";
	private static String TYPE_BYTE_ARRAY_NAME	= "byte[]";
	private static String TYPE_DATA_ARRAY 			= "data[]";
	private static String TYPE_HEX_STRING 			= "hexString";

	/* 캐릭터셋 */
	private static String CHARSET_UTF8 = "UTF-8";
	private static String CHARSET_ASCII = "ASCII";

	 /** 동작정의 **/
	 /* fetch 동작정의 */
	private static String ACTION_SAVE 	= "save";
	private static String ACTION_FETCH 	= "fetch";
	private static String ACTION_UNZIP	 = "unzip";
	private static String ACTION_PLUGIN 	= "plugin";

	 /* 연산자 */
	private static String OP_ADD  	= "+";
	private static String OP_SUB  	= "-";
	private static String OP_MUL 		= "*";
	private static String OP_DIV 		= "/";
	private static String OP_OR			= "|";
	private static String OP_AND		= "&";
	private static String OP_SHL 		= "<<";
	private static String OP_SHR 		= ">>";
	private static String OP_EQ  		= "==";
	private static String OP_GT  		= ">";
	private static String OP_LT  		= "<";
	private static String OP_GE  		= ">=";
	private static String OP_LE  		= "<=";
	
	public static int indexOfByte(byte [] source, byte target, int sourceOffset)
	{
		// Scans the whole array from index 0 and returns the first index whose byte equals target,
		// or -1 if none matches.
		int index = -1;
		
		for (int i = 0; i < source.length; i ++)
		{
			if (target == source[i] )
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	private static int [] buildPrefixTable(byte [] pattern)
	{
		// For each m, prefix[m] is the length of the longest proper prefix of pattern[0..m] that
		// is also its suffix. For example, pattern A B A B C gives [0, 0, 1, 2, 0].
		int [] prefix = new int[pattern.length];
		int k = 0;
		
		
	    for (int m = 1; m < pattern.length; m++)
	    {
	    		while ((k > 0) && (pattern[k] != pattern[m]) ) 
	    			k = prefix[k-1];
	    		
	    		if (pattern[k] == pattern[m]) k++;
	    		
	    		prefix[m] = k;
	    }
	    
	    return prefix;
	}
	
	public static int indexOfBytes(byte [] source, byte [] target, int sourceOffset)
	{
		// The search starts at sourceOffset, and k counts the target bytes matched so far. On a
		// mismatch, k falls back through the table while srcIdx stays put, so no source byte is
		// read twice.
		int [] table = buildPrefixTable(target);
	
        int srcIdx = sourceOffset;
        
        
        // An empty source always gives -1.
        if (source.length == 0)
        	return -1;
        
		int k = 0;
		
        while (srcIdx < source.length)
        {
            while ((k > 0) && (target[k] != source[srcIdx])) k = table[k-1];
            // Example: searching 1 2 1 2 3 for 1 2 3 fails at index 2, where k falls back to 0 and
            // then rematches 1. The match ends at index 4 and returns 2.
            if (target[k] == source[srcIdx]) k++;
            
            // srcIdx is the last matched byte, so the match starts at srcIdx - k + 1.
            if (k == target.length) 
                return srcIdx - k + 1; // start of position of match (if there was a match after all)
            else
                srcIdx++;
        }
        
        return -1;
	}
	
	public ByteSearch()
	{
		
	}
	
	public ByteSearch(int kind, String name, int length)
	{
		this.kind = kind;
		this.name = name;
		this.length = length;
	}

	public int getKind()
	{
		return kind;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
