/*
 * Holds one captcha token string, filled by Gson from the JSON key CaptchaTokenA.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaToken implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
    @SerializedName(value = "CaptchaTokenA")
	private String token;

	public String getToken() {
		return token;
	}
}
