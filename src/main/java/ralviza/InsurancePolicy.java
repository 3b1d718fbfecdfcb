/*
 * Gson-mapped insurance policy record that can serialize itself to JSON and decide whether it is
 * currently in force and whether it belongs to another app. Fields without @Expose, such as
 * startDate, endDate, reportFlag and syncStatus, are skipped when Gson is set to require that
 * annotation.
 */
package ralviza;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.HulkInfoDetailActivity;

public class InsurancePolicy {

	// App信息
	@Expose
	@SerializedName(value = "AppId")
	public String appId;

	// 厂商id
	@Expose
	@SerializedName(value = "FactoryId")
	public String factoryId;

	// 保险类型
	@Expose
	@SerializedName(value = "InsuranceType")
	public String insuranceType;

	// 保险期限
	@Expose
	@SerializedName(value = "InsuranceDuration")
	public String insuranceDuration;

	// 保险服务有效期时间
	@Expose
	@SerializedName(value = "Validity")
	public String validity;

	// 保单有效期开始时间
	public String startDate;

	// 保单有效期结束时间, read back from the stored end_date column
	public String endDate;

	// 版本
	@Expose
	@SerializedName(value = "Version")
	public int version;

	// 保单状态
	@Expose
	@SerializedName(value = "PolicyStatus")
	public int policyStatus;

	// 保单Id
	@Expose
	@SerializedName(value = "PolicyId")
	public String policyId;

	// 基准保案
	@Expose
	@SerializedName(value = "BasisInsuranceAmount")
	public String basisInsuranceAmount;

	// 姓名
	@Expose
	@SerializedName(value = "Name")
	public String name;

	// 性别
	@Expose
	@SerializedName(value = "Sex")
	public String sex;

	// 出生日期
	@Expose
	@SerializedName(value = "DateOfBirth")
	public String dateOfBirth;

	// 保单创建/修改时间
	@Expose
	@SerializedName(value = "CreateTime")
	public String createTime;

	@Expose
	@SerializedName(value = "Detail")
	public HulkInfoDetailActivity.SavedInfo detail;

	public int reportFlag;

	public int syncStatus;

	@Override
	public String toString() {
		return DataUtils.toJson(this, InsurancePolicy.class);
	}

	public boolean isActive() {
		// Status must be 0 or 1, and the current time must be before the parsed start day plus one
		// day plus 60 days in milliseconds. For a start at day D, the policy stays active until
		// day D+61.
		boolean isPolicyStatus = (policyStatus == 0 || policyStatus == 1);
		long start = DataUtils.parseDayMillis(startDate);
		// 开始日期次日起60天内有效
		boolean isInsuranceDuration = System.currentTimeMillis()
				< start + 86400000L + 5184000000L;
		return isPolicyStatus && isInsuranceDuration;
	}

	public boolean isOtherApp() {
		// appId must be set, since calling equals on a null appId throws NullPointerException.
		return !appId.equals(String.valueOf(LightApplication.getAppId()));
	}
}
