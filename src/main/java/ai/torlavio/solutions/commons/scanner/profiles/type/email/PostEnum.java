/*
 * Maps each mail provider constant to a host name string, read through the generated getPost
 * accessor.
 */
package ai.torlavio.solutions.commons.scanner.profiles.type.email;

import lombok.Getter;

@Getter
public enum PostEnum {

    GMAIL("imap.gmail.com"),
    ONET("imap.poczta.onet.pl"),
    O2("poczta.o2.pl"),
    WP("imap.wp.pl"),
    INTERIA("poczta.interia.pl"),
    OUTLOOK("outlook.office365.com"),
    OTHER("");

    private final String post;

    PostEnum(String post) {
        this.post = post;
    }
}
