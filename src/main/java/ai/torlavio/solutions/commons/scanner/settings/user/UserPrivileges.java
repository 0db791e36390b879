/*
 * Keeps one enabled flag per PrivilegesEnum value in a list. Each lookup or toggle scans the list
 * for a matching entry. A value with no entry reads as disabled, and enable or disable leave the
 * list unchanged for it.
 */
package ai.torlavio.solutions.commons.scanner.settings.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class UserPrivileges implements Serializable {

    private List<PrivilegesSettings> privileges = new ArrayList<>();

    /**
     * The field initializer has already made an empty list, so this adds one disabled entry per
     * enum constant, in declaration order.
     */
    public UserPrivileges() {
        for (PrivilegesEnum pe : PrivilegesEnum.values()) {
            privileges.add(new PrivilegesSettings(pe, false));
        }
    }

    /**
     * If two entries share a value, findAny may return either one.
     */
    public boolean hasPrivilege(PrivilegesEnum pe) {
        return privileges.stream()
                .filter(settings -> settings.getPrivilegesEnum().equals(pe))
                .findAny().map(PrivilegesSettings::isEnabled).orElse(false);
    }

    public void enablePrivilege(PrivilegesEnum pe) {
        privileges.stream()
                .filter(settings -> settings.getPrivilegesEnum().equals(pe))
                .findAny().ifPresent(settings -> settings.setEnabled(true));
    }

    public void disablePrivilege(PrivilegesEnum pe) {
        privileges.stream()
                .filter(settings -> settings.getPrivilegesEnum().equals(pe))
                .findAny().ifPresent(settings -> settings.setEnabled(false));
    }

}
