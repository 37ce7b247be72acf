package com.wellevel.mxp.module.bytes;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.Locale;

/**
 * 바이트 형태 인코딩, 디코딩 클래스
 */
public class ByteCodec {

	private static final String TAG = "MByteUtil";
	
	/**
	 * bytes를 delimiter로 구분짓는 hex text로 생성 후 return한다.
	 */
	private static String toHex( byte[] bs, String delimiter )
	{
		return toHex( bs, delimiter, false );		
	}

	/**
	 * bytes를 delimiter로 구분짓는 hex text로 생성 후 return한다.
	 * @param bs
	 * @param delimiter
	 * 	- 주의 : 'null'을 넘기면 delimiter 없이 hex text가 생성된다.
	 * @param alignWithTwoBytes
	 * 	- 이 메소드에서는 사용되지 않으며, 항상 false로 처리된다.
	 */
	public static String toHex( byte[] bs, String delimiter, boolean alignWithTwoBytes )
	{
		return toHex( bs, 0, bs.length, delimiter, false );
	}

	/**
	 * bs의 offset 부터 length 개의 바이트를 delimiter로 구분짓는 hex text로 생성 후 return한다.
	 */
	private static String toHex( byte[] bs, int offset, int length, String delimiter )
	{
		return toHex( bs, offset, length, delimiter, false );
	}

	/**
	 * 바이트 정보를 표준에 맞게 문자열로 변환하기 위해 사용한다.
	 * 16진수로 출력을 한다.
	 * @param bs	: 변환할 바이트 정보
	 * @param offset
	 * @param length
	 * @param delimiter
	 * @param alignWithTwoBytes	: true이면 2바이트 단위로 delimiter를 넣는다.
	 * @return
	 */
	private static String toHex( byte[] bs, int offset, int length, String delimiter, boolean alignWithTwoBytes )
	{
		if( bs == null )
		{
			return "";
		}

		if( delimiter == null )
		{
			delimiter = "";
		}

		StringBuffer sb = new StringBuffer();
		String hex;

		int cnt = length;
		int two_byte_align = 0;

		// Walks from the last byte and inserts each piece at the front, so the output keeps the
		// bytes in their original order.
		for( int i = cnt - 1; i >= 0; i-- )
		{
			// Masking with 0xFF drops the sign extension, so byte -1 becomes 255 and prints as
			// "ff", not "ffffffff".
			hex = Integer.toHexString( bs[offset + i] & 0xFF );
			sb.insert( 0, hex );

			// Pads one-digit values to two digits: 0x0A gives "a", which becomes "0a".
			for( int j = hex.length(); j < 2; j++ )
			{
				sb.insert( 0, "0" );
			}

			two_byte_align++;

			if( alignWithTwoBytes == false )
			{
				// Each byte gets the delimiter in front, so the text starts with it, and trim
				// below removes it only when it is whitespace. With " ", {0x0A, (byte)0xFF} gives
				// "0A FF".
				sb.insert( 0, delimiter );
			}
			else if( alignWithTwoBytes == true && 2 == two_byte_align )
			{
				sb.insert( 0, delimiter );
			}

			if( 2 == two_byte_align )
			{
				two_byte_align = 0;
			}
		}

		// Locale.ENGLISH keeps the upper-casing independent of the device locale.
		return sb.toString().toUpperCase( Locale.ENGLISH ).trim();
	}
	
	/**
	 * 16진수 데이터를 바이트 배열로 변환한다.
	 * @param str : 16진수 문자열
	 * @return
	 */
	public static byte[] hexToBytes( String str ) {
		if( str == null || str.length( ) <= 0)
			return new byte[0];
		String s = str.toUpperCase(Locale.ENGLISH);
		StringBuffer sb = new StringBuffer( );
		for( int i = 0; i < s.length( ); i++ ) {
			char c = s.charAt( i );
			// Characters other than 0-9 and A-F are dropped, so "ab:cd" reads as "ABCD".
			if( '0' <= c && c <= '9' ) { sb.append( c ); continue; }
			if( 'A' <= c && c <= 'F' ) { sb.append( c ); continue; }
		}
		// An odd digit count gets a leading zero: "ABC" becomes "0ABC", which gives {0x0A,
		// (byte)0xBC}.
		if( ( sb.length( ) / 2 << 1 ) != sb.length( ) ) {
			sb.insert( 0, "0" );
		}
		s = sb.toString( );
		byte[] bs = new byte[s.length( ) / 2];
		for( int i = 0; i < bs.length; i++ ) {
				int a = i << 1;
				int b = a + 2;
				// Values 128 to 255 wrap when cast to byte, so "FF" gives -1. If parsing fails,
				// the byte stays 0.
				try { bs[i] = (byte) Integer.parseInt( s.substring( a, b ), 16 );
			} catch(Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
		}
		return bs;
	}
	
	

	/**
	 * 바이트 정보를 표준에 맞게 문자열로 변환하기 위해 사용한다.
	 * 16진수로 출력을 한다.
	 * @param bs	: 변환할 바이트 정보
	 * @return
	 */
	public static String toHex( byte[] bs )
	{		
		return toHex( bs, "", false );
	}
}
