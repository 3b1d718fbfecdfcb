/*
 * Turns a failed request's result into a single toast for the activities that extend it. Known
 * negative codes map to fixed messages and are checked before any server text, so a recognised
 * code wins even when error text is present.
 */
package ralviza;

import android.text.TextUtils;

import com.evdenor.light.R;
import com.evdenor.light.net.BaseModel;

public abstract class ModelErrorHandler extends ExitConfirmActivity implements
		ResponseCallback {
	@Override
	public void onFailure(BaseModel obj) {
			if(obj.getRC()==-9999){
				showToast(R.string.err_no_network);
			}else if(obj.getRC()==-113) {
				showToastText(getString(R.string.err_country_not_suport, getCountryName()));
			}else if(obj.getRC()==-103){ // 用户不存在
				showToast(R.string.err_user_not_exist);
			}else if(obj.getRC()==-106){ // 电话号码已被使用
				showToast(R.string.err_phone_already_used);
			}else if(obj.getRC() == -105){// 邮箱已被使用
				showToast(R.string.err_email_already_used);
			}else if(obj.getRC() == -112){// 验证码错误
				showToast(R.string.err_captcha_illegal);
			}else if(obj.getRC() == -119){// 设备不匹配
				showToast(R.string.err_illegal_device);
			}else if (obj.getRC() == -122) {
				// A positive max request count from the RN part goes into the message; otherwise a
				// message without the count is shown.
				RequestLimit requestLimit = obj.getRN();
				if (requestLimit != null && requestLimit.parseMaxReqCount() > 0) {
					showToastText(getString(R.string.error_over_max, requestLimit.parseMaxReqCount()));
				} else {
					showToastText(getString(R.string.error_over_max_nodata));
				}
			} else if (!TextUtils.isEmpty(obj.getError())) {
				showToastText("" + obj.getError());
			} else if (!TextUtils.isEmpty(obj.getError_msg())) {
				showToastText("" + obj.getError_msg());
			} else if (obj.getRN() != null && !TextUtils.isEmpty(obj.getRN().getInfo())) {
				showToastText(getString(R.string.error_msg_server));
			} else{
				showToast(R.string.err_timeout);
				
			}
	}

	@Override
	public void onRequestCode(String requestType) {

	}

	/**
	 * 获取用户选择的国家或地区名称，默认返回""
     */
	public String getCountryName() {
		return "";
	}
}
