package ralviza;

import com.evdenor.light.LightApplication;
import com.evdenor.light.activity.HulkInfoDetailActivity;

public class InsurancePolicy {

	// App信息
	@Exported
	@JsonField(value = "AppId")
	public String appId;

	// 厂商id
	@Exported
	@JsonField(value = "FactoryId")
	public String factoryId;

	// 保险类型
	@Exported
	@JsonField(value = "InsuranceType")
	public String insuranceType;

	// 保险期限
	@Exported
	@JsonField(value = "InsuranceDuration")
	public String insuranceDuration;

	// 保险服务有效期时间
	@Exported
	@JsonField(value = "Validity")
	public String validity;

	// 保单有效期开始时间
	public String startDate;

	// 版本
	@Exported
	@JsonField(value = "Version")
	public int version;

	// 保单状态
	@Exported
	@JsonField(value = "PolicyStatus")
	public int policyStatus;

	// 保单Id
	@Exported
	@JsonField(value = "PolicyId")
	public String policyId;

	// 基准保案
	@Exported
	@JsonField(value = "BasisInsuranceAmount")
	public String basisInsuranceAmount;

	// 姓名
	@Exported
	@JsonField(value = "Name")
	public String name;

	// 性别
	@Exported
	@JsonField(value = "Sex")
	public String sex;

	// 出生日期
	@Exported
	@JsonField(value = "DateOfBirth")
	public String dateOfBirth;

	// 保单创建/修改时间
	@Exported
	@JsonField(value = "CreateTime")
	public String createTime;

	@Exported
	@JsonField(value = "Detail")
	public HulkInfoDetailActivity.SavedInfo detail;

	public int reportFlag;

	public int syncStatus;

	@Override
	public String toString() {
		return MiscTools.toJson(this, InsurancePolicy.class);
	}

	public boolean isActive() {
		// Only statuses 0 and 1 count as active.
		boolean isPolicyStatus = (policyStatus == 0 || policyStatus == 1);
		// 86400000 ms is one day and 5184000000 ms is 60 days, so the policy lapses 61 days after
		// the parsed start; the L suffixes keep the sum in long.
		long start = MiscTools.parseDayMillis(startDate);
		// 开始日期次日起60天内有效
		boolean isInsuranceDuration = System.currentTimeMillis()
				< start + 86400000L + 5184000000L;
		return isPolicyStatus && isInsuranceDuration;
	}

	public boolean isOtherApp() {
		// appId must be non-null here; ids are compared as strings.
		return !appId.equals(String.valueOf(LightApplication.getAppId()));
	}
}
