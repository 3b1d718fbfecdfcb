/*
 * Holds one user's profile and account fields, which Gson maps to JSON keys such as "UID" and
 * "Wearing", and tracks unsaved profile edits. Profile setters compare the new value with the
 * stored one and raise the public isDirty flag only on a real change. The account setters (user
 * name, password, phone, sid, UID) assign without touching it. Birth-date getters slice an
 * eight-character date string, and clone gives a field-by-field copy that includes the dirty flag.
 */
package com.evdenor.light.model;

import com.google.gson.annotations.Expose;

import ralviza.HexUtil;

import com.evdenor.light.R;

import java.io.Serializable;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class UserModel implements Serializable,Cloneable{
	private static final long serialVersionUID = 3841985L;
	@Expose
	@SerializedName(value = "UID")
	private String uid;
	@Expose
	@SerializedName(value = "UserName")
	private String username;
	@Expose
	@SerializedName(value = "Password")
	private String password;
	@Expose
	@SerializedName(value = "NickName")
	private String mNickName;
	@Expose
	@SerializedName(value = "Email")
	private String email;
	@Expose
	@SerializedName(value = "CellPhone")
	private String cellPhone;
	@Expose
	@SerializedName(value = "Sex")
	private int sex;
	@Expose
	@SerializedName(value = "DateOfBirth")
	private String dateOfBirth;
	@Expose
	@SerializedName(value = "Height")
	private float height;
	@Expose
	@SerializedName(value = "Weight")
	private float weight;
	/**
	 * Defaults to 0. Both getHandType and setHandType turn any negative value into 0, including
	 * one loaded from JSON.
	 */
	@Expose
	@SerializedName(value = "Wearing")
	private int handType = 0;

	/**
	 * Slot 0 holds 0 as a placeholder, slots 1 to 4 hold the male drawables and slots 5 to 8 the
	 * female ones, which is why the default icon values below are 1 and 5.
	 */
	public static final int[] USER_ICON_LIST = { 0, R.drawable.user_icon_male1, R.drawable.user_icon_male2, R.drawable.user_icon_male3,
		R.drawable.user_icon_male4, R.drawable.user_icon_female1, R.drawable.user_icon_female2, R.drawable.user_icon_female3, R.drawable.user_icon_female4 };
	private static final int DEFAULT_MALE_ICON = 1;
	private static final int DEFAULT_FEMALE_ICON = 5;
	
	/**
	 * Both -1 and 0 mean no icon has been chosen, and getIcon then falls back to a default picked
	 * by sex.
	 */
	private int mIcon = -1;
	/**
	 * Raised by the profile setters and setDetectMode on a change; nothing in this class resets
	 * it.
	 */
	public boolean isDirty;

	private String sid;
	
	private int detectMode = 1;
	
	/**
	 * With no icon chosen, sex 1 yields 1 and any other sex value yields 5; for example, mIcon -1
	 * with sex 2 returns 5.
	 */
	public int getIcon() {
		if (mIcon == -1 || mIcon == 0) {
			if (sex == 1) {
				return DEFAULT_MALE_ICON;
			} else {
				return DEFAULT_FEMALE_ICON;
			}
		}
		return mIcon;
	}

	public void setIcon(int iconResId) {
		if (iconResId != mIcon) {
			mIcon = iconResId;
			isDirty = true;
		}
	}

	/**
	 * The argument must be non-null because equals is called on it; a stored null name counts as a
	 * change.
	 */
	public void setNickName(String nickname) {
		if (!nickname.equals(mNickName)) {
			isDirty = true;
			mNickName = nickname;
		}
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		if (sex != this.sex) {
			this.sex = sex;
			isDirty = true;
		}
	}
	
	public int getHandType() {
		// Clamping here also writes the corrected 0 back into the field, not just the returned
		// value.
		if(handType < 0) {
			handType = 0;
		}
		return this.handType;
	}
	
	public void setHandType(int type) {
		if(type < 0) {
			type = 0;
		}
		if(type != this.handType){
			this.handType = type;
			isDirty = true;
		}
	}
	
	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dob) {
		// Treats null as a value of its own: null over a set date marks dirty, while null over
		// null does not.
		if ((dob != null && !dob.equals(dateOfBirth)) || (dob == null && dateOfBirth != null)) {
			isDirty = true;
			dateOfBirth = dob;
		}
	}

	/**
	 * Reads characters 0 to 3 of an eight-character date, and any other length or null gives 0
	 * without parsing; for example, "19900715" hands "1990" to HexUtil.parseIntOr with fallback 0.
	 */
	public int getYear() {
		if (dateOfBirth == null || dateOfBirth.length() != 8) {
			return 0;
		}
		return HexUtil.parseIntOr(dateOfBirth.substring(0, 4), 0);
	}

	/**
	 * Same length guard as getYear, taking characters 4 and 5, such as "07" from "19900715".
	 */
	public int getMonth() {
		if (dateOfBirth == null || dateOfBirth.length() != 8) {
			return 0;
		}
		return HexUtil.parseIntOr(dateOfBirth.substring(4, 6), 0);
	}

	/**
	 * Same length guard again, taking the last two characters, such as "15" from "19900715".
	 */
	public int getDay() {
		if (dateOfBirth == null || dateOfBirth.length() != 8) {
			return 0;
		}
		return HexUtil.parseIntOr(dateOfBirth.substring(6, 8), 0);
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		// Rounds to one decimal before comparing, so 172.46 becomes 172.5 (1724.6 rounds to 1725,
		// then divided by 10). A change smaller than the rounding step leaves isDirty untouched.
		height = Math.round(height * 10) / 10.0F;
		if (this.height != height) {
			isDirty = true;
			this.height = height;
		}
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		// Same one-decimal rounding as setHeight, so the stored weight never carries more than one
		// decimal place.
		weight = Math.round(weight * 10) / 10.0F;
		if (this.weight != weight) {
			isDirty = true;
			this.weight = weight;
		}
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String name) {
		this.username = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String pass) {
		password = pass;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String num) {
		cellPhone = num;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String newemail) {
		if ((newemail != null && !newemail.equals(email)) || (newemail == null && email != null)) {
			isDirty = true;
			email = newemail;
		}
	}

	@Override
	public UserModel clone() {
		UserModel result = null;
		try {
			result = (UserModel) super.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only a non-null birth date and positive height and weight are required; the date's format is
	 * not checked here.
	 */
	public boolean isComplete() {
		return (dateOfBirth != null && height > 0 && weight > 0);
	}

	/**
	 * Returns this model's string representation in JSON format.
	 */
	@Override
	public String toString() {
		// A plain Gson instance ignores @Expose, so every non-static, non-transient field is
		// written. The unannotated ones (mIcon, isDirty, sid, detectMode) appear under their Java
		// names.
		Gson jc = new Gson();
		return jc.toJson(this);
	}

	public void setUID(String uid) {
		
		this.uid = uid;
	}
	
	public String getUID() {
		return uid;
	}

	public int getDetectMode() {
		return detectMode;
	}

	public void setDetectMode(int detectMode) {
		if (this.detectMode != detectMode) {
			isDirty = true;
			this.detectMode = detectMode;
		}
	}

    /**
     * Holds a factory id and version under their own JSON keys and turns itself into JSON the same
     * way as the outer class.
     */
    public static class FactoryInfo implements Serializable{
        private static final long serialVersionUID = -5550158807566227341L;

        @Expose
        @SerializedName(value = "FactoryId")
        public String factoryId;

        @Expose
        @SerializedName(value = "Version")
        public int version;

        @Override
        public String toString() {
            Gson jc = new Gson();
            return jc.toJson(this);
        }
    }
}
