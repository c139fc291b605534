/*
 * Checks that the rtc record types start with the expected defaults, that each setter writes the
 * public field it names, that ItemGroup's getters read back its public fields, and that the
 * generated constants hold fixed values. Every check sits in one test method, so the first failing
 * assertion hides all the checks after it.
 */
package app.rtc.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class RtcRecordsTest {
    @Test
    public void recordsFilledThroughSettersAndConstantsRead() {
        ErrorInfo error = new ErrorInfo();
        assertEquals(ErrorState.STATUS_OK, error.status);
        assertEquals(ErrorState.STATUS_UNKNOWN, new ErrorState().status);
        error.setCode(7);
        error.setMessage("lost");
        error.setUid("u1");
        // Comparing two lists lets one assertion cover every field; the int values box to Integer,
        // so 7 equals the list's first element.
        assertEquals(Arrays.asList(7, "lost", "u1"), Arrays.asList(error.errorCode, error.message, error.uid));

        LogEntry log = new LogEntry();
        log.setLevel(2);
        log.setCode(3);
        log.setAttr("a");
        log.setModule("m");
        log.setDesc("d");
        assertEquals(Arrays.asList(2, 3, "a", "m", "d"), Arrays.asList(log.level, log.code, log.attr, log.module, log.desc));

        UserInfo user = new UserInfo();
        // A fresh UserInfo holds empty strings, not nulls, in all three fields.
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(user.id, user.uid, user.name));
        user.setId("1");
        user.setUid("u1");
        user.setName("Ana");
        assertEquals(Arrays.asList("1", "u1", "Ana"), Arrays.asList(user.id, user.uid, user.name));

        DeviceIdentity device = new DeviceIdentity();
        assertNull(device.uniqueId);
        device.setUniqueId("dev");
        assertEquals("dev", device.uniqueId);

        ItemGroup group = new ItemGroup();
        group.title = "t";
        group.items = Arrays.asList("x");
        // The summary is never set here, so null is expected for it.
        assertEquals(Arrays.asList("t", group.items, null), Arrays.asList(group.getTitle(), group.getItems(), group.getSummary()));

        assertEquals("com.ding.rtc", BuildConfig.LIBRARY_PACKAGE_NAME);
        assertEquals(-1, AndroidResIds.ID_MINUS_1);
        assertEquals(2131165273, DimenResources.Dimens.DIMEN_ID_2131165273);
    }
}
