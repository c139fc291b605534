/*
 * User record of uid, id and name. The constructor starts each at an empty string rather than
 * null, so they stay non-null unless a setter is passed null.
 */
package app.rtc.internal;

import androidx.annotation.Keep;

public class UserInfo {
    public String uid;
    public String id;
    public String name;

    @Keep
    public UserInfo() {
        this.id = "";
        this.uid = "";
        this.name = "";
    }

    @Keep
    public void setId(String id) {
        this.id = id;
    }

    @Keep
    public void setName(String name) {
        this.name = name;
    }

    @Keep
    public void setUid(String uid) {
        this.uid = uid;
    }
}
