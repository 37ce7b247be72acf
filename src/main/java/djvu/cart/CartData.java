/*
 * Parcelable value holding a content type code, a content string and a description, so cart
 * entries can pass between Android components. writeToParcel and the Parcel constructor use the
 * same field order, and CREATOR rebuilds instances from a Parcel. compare returns true when
 * entries differ in any field and false when they match or the argument is null.
 */
package djvu.cart;

import android.os.Parcel;
import android.os.Parcelable;

public class CartData implements Parcelable {
	
	/**
	 * Codes stored in contentsType; no constructor or setter checks that a value is one of them.
	 */
	public final static int CONTENTS_TYPE_UNKNOWEN = 0;
	public final static int CONTENTS_TYPE_HTTP = 1;
	public final static int CONTENTS_TYPE_FILE = 2;
	
	public final static String CART_KEY = "CartDataList";
	
	private int contentsType;
	private String contents;
	private String description;
	
	public CartData() { 
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one without the other
	 * corrupts every field after the change.
	 */
	public CartData(Parcel data) {
		contentsType = data.readInt();
		contents = data.readString();
		description = data.readString();
	}

	public CartData(int type, String contents, String description){
		this.contentsType = type;
		this.contents = contents;
		this.description = description;
	}
	
	public void setContents(String contents){
		this.contents = contents;
	}
	
	public int getContentsType(){
		return this.contentsType;
	}
	
	public String getContents(){
		return this.contents;
	}
	
	public void setDescription(String desc){
		this.description = desc;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	// Returns true when the given data differs from this one; false for null
	public boolean compare(CartData data){
		
		boolean result = true;
	
		// The do-while(false) lets each break leave result true (different); only reaching the end
		// sets it false. Same type and contents but a different description breaks out with true.
		do {		
			if(data == null) {
				result = false;
				break;
			}
			
			if(this.contentsType == data.getContentsType()){
				// This entry's contents and description must be non-null or equals throws
				// NullPointerException; a null on the argument's side simply counts as different.
				if(!this.contents.equals(data.getContents())){
					break;
				}
				
				if(!this.description.equals(data.getDescription())){
					break;
				}
			}
			else{
				break;
			}
			
			result = false;
		} while(false);
		
		return result;
	}

	
	/**
	 * Android looks up this static field by name to rebuild CartData objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<CartData> CREATOR = new Parcelable.Creator<CartData>() {

		@Override
		public CartData createFromParcel(Parcel parcel) {
			return new CartData(parcel);
		}

		@Override
		public CartData[] newArray(int size) {
			return new CartData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(contentsType);
		dest.writeString(contents);
		dest.writeString(description);
	}
}
