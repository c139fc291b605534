/*
 * Mutable log record filled one field at a time through setters for level, code, attribute, module
 * and description. Unset fields keep Java defaults, 0 for the ints and null for the strings, and
 * no setter checks its input.
 */
package app.rtc.internal;

import androidx.annotation.Keep;

public class LogEntry {

    @Keep
    public LogEntry() {

    }

    @Keep
    public void setAttr(String attr) {
        this.attr = attr;
    }

    @Keep
    public void setCode(int code) {
        this.code = code;
    }

    @Keep
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Keep
    public void setLevel(int level) {
        this.level = level;
    }

    @Keep
    public void setModule(String module) {
        this.module = module;
    }

    public int level;
    public int code;
    public String attr;
    public String module;
    public String desc;
}
