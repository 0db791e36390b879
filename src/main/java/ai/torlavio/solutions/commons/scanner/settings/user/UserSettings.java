/*
 * Serializable bundle of one user's settings: login, password and realm, the user and organization
 * records, license, tokens, dictionary privileges, the current dictionary and GUI languages, and
 * privilege flags.
 */
package ai.torlavio.solutions.commons.scanner.settings.user;

import ai.torlavio.solutions.commons.account.User;
import ai.torlavio.solutions.commons.organization.OrganizationData;
import ai.torlavio.solutions.commons.scanner.settings.app.GuiLanguage;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryPrivileges;
import ai.torlavio.solutions.commons.scanner.settings.license.License;
import ai.torlavio.solutions.commons.scanner.settings.token.TokenStorage;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserSettings implements Serializable {

    private static final long serialVersionUID = 6785600163219522472L;
	
	private String login;
	private String password;
	private String realm;

	@Builder.Default private User user = new User();

	@Builder.Default private OrganizationData organization = new OrganizationData();

	@Builder.Default private License license = new License();

	@Builder.Default private TokenStorage tokenStorage = new TokenStorage();

	@Builder.Default private DictionaryPrivileges dictionaryLanguages = new DictionaryPrivileges();

	/**
	 * Given no default, so a builder call that skips it leaves it null, as does the GUI language
	 * below.
	 */
	private DictionaryLanguage currentDictionaryLanguage;

	private GuiLanguage currentGuiLanguage;

	/**
	 * Defaults to a UserPrivileges with every privilege disabled.
	 */
	@Builder.Default private UserPrivileges userPrivileges = new UserPrivileges();
}
