/*
 * Holds one guest's profile (name, sex, birth date, height, weight and wearing) for Gson storage;
 * the birth date is read as year, month and day digits at positions 0-4, 4-6 and 6-8. selected and
 * index are screen state that GuestInfoStore resets on every load. Setters normalize input: height
 * and weight round to one decimal, and a negative wearing becomes 0.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import com.google.gson.Gson;

public class GuestInfo implements Serializable, Cloneable, Comparable {
	
	private static final long serialVersionUID = 3841985L;
	
	@SerializedName(value = "isSelected")
	public boolean selected = false;
	@SerializedName(value = "index")
	public int index = -1;
	@SerializedName(value = "UserName")
	@Expose
	private String userName;
	@SerializedName(value = "Sex")
	@Expose
	private int sex;
	@SerializedName(value = "DateOfBirth")
	@Expose
	private String dateOfBirth;
	@SerializedName(value = "Height")
	@Expose
	private float height;
	@SerializedName(value = "Weight")
	@Expose
	private float weight;
	@SerializedName(value = "Wearing")
	@Expose
	private int wearing = 0;
	
	@Override
	public Object clone() {
		return copy();
	}
	
	@Override
	public int compareTo(Object o) {
		return compareByIndex((GuestInfo) o);
	}
	
	public int getSex() {
		return sex;
	}
	
	public void setSex(int sex) {
		if (sex != this.sex) {
			this.sex = sex;
		}
	}
	
	public int getWearing() {
		return wearing;
	}
	
	public void setWearing(int wearing) {
		if (wearing < 0) wearing = 0;
		if (wearing != this.wearing) {
			this.wearing = wearing;
		}
	}
	
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	
	/**
	 * e.g. 19870101 becomes 1987.01.01. A string shorter than eight characters is returned
	 * unchanged, and a longer one loses its extra characters.
	 */
	public String getFormattedBirthDate() {
		String bitrth = dateOfBirth;
		if (bitrth == null) return null;
		try {
			bitrth = dateOfBirth.substring(0, 4) + "." + dateOfBirth.substring(4, 6) + "." + dateOfBirth.substring(6, 8);
		} catch (StringIndexOutOfBoundsException e) {
			bitrth = dateOfBirth;
		}
		return bitrth;
	}
	
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	
	/**
	 * Only a string of exactly eight characters is parsed; otherwise the result is 0, which is
	 * also the fallback passed to parseIntOr.
	 */
	public int getBirthYear() {
		return dateOfBirth != null && dateOfBirth.length() == 8 ? HexUtil.parseIntOr(dateOfBirth.substring(0, 4), 0) : 0;
	}
	
	public int getBirthMonth() {
		return dateOfBirth != null && dateOfBirth.length() == 8 ? HexUtil.parseIntOr(dateOfBirth.substring(4, 6), 0) : 0;
	}
	
	public int getBirthDay() {
		return dateOfBirth != null && dateOfBirth.length() == 8 ? HexUtil.parseIntOr(dateOfBirth.substring(6, 8), 0) : 0;
	}
	
	public float getHeight() {
		return height;
	}
	
	/**
	 * e.g. 175.26 times 10 rounds to 1753, giving 175.3.
	 */
	public void setHeight(float height) {
		// 保留一位小数
		height = Math.round(height * 10) / 10.0F;
		if (this.height != height) {
			this.height = height;
		}
	}
	
	public float getWeight() {
		return weight;
	}
	
	public void setWeight(float weight) {
		// 保留一位小数
		weight = Math.round(weight * 10) / 10.0F;
		if (this.weight != weight) {
			this.weight = weight;
		}
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		if (this.userName == null || !this.userName.equals(userName)) {
			this.userName = userName;
		}
	}
	
	/**
	 * Shallow clone; on failure it prints the stack trace and returns null.
	 */
	public GuestInfo copy() {
		GuestInfo guestInfo = null;
		try {
			guestInfo = (GuestInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return guestInfo;
	}
	
	/**
	 * Also requires a birth date, not only height and weight.
	 */
	public boolean hasHeightAndWeight() {
		return dateOfBirth != null && height > 0 && weight > 0;
	}
	
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	/**
	 * Orders guests by ascending index.
	 */
	public int compareByIndex(GuestInfo another) {
		return index == another.index ? 0 : (index > another.index ? 1 : -1);
	}
}
