package ralviza;

import java.util.Map;

/**
 * The contact details that go with a feedback message: named fields (email, uid, birth year ...)
 * and the sex as "male" or "female".
 */
public class UploadParams {
    private Map<String, String> fields;
    private String sex;

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }
}
