/*
 * Holds the contact details of a license request and renders them either as a URL-encoded query
 * string or as a plain-text email body. The constructors fix the language, country and computer
 * token, and setters fill the personal fields. Callers are expected to pass isValidLicenseRequest
 * before rendering, because both render methods call trim on the required fields. The four
 * optional fields stay null unless set, and each is emitted only when it is non-null.
 */
package com.rs.lic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseRequest {

	/**
	 * Required request fields. The fields language, country and ctoken have no setters, so they
	 * keep the values set at construction.
	 */
	private String name, surname, company, email, phone, language, country, ctoken;
	/**
	 * Optional fields, where null means the entry is left out of both renderings.
	 */
	private String activity = null, position = null, project = null, interest = null;

	/**
	 * Charset name passed to URLEncoder.encode when building the query string.
	 */
	public final static String enc = "iso-8859-1"; //$NON-NLS-1$

	public LicenseRequest() {
		// Any language code beginning with "es" gives "es", and every other language gives "en".
		// For example, Spanish (Mexico) yields "es" and French yields "en".
		final Locale loc = Locale.getDefault();
		language = "en"; //$NON-NLS-1$
		if (loc.getLanguage().startsWith("es")) { //$NON-NLS-1$
			language = "es"; //$NON-NLS-1$
		}
		// The country name is always in English whatever the locale, so a Spain locale gives
		// "Spain". A locale with no country gives an empty string.
		country = Locale.getDefault().getDisplayCountry(Locale.US);
		// The token is generated once per instance and then reused by both renderings.
		ctoken = MacBasedComputerToken.newLicenseToken();
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(final String surname) {
		this.surname = surname;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(final String phone) {
		this.phone = phone;
	}

	public String getLanguage() {
		return language;
	}

	public String getCountry() {
		return country;
	}

	public String getCtoken() {
		return ctoken;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(final String activity) {
		this.activity = activity;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(final String interest) {
		this.interest = interest;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(final String position) {
		this.position = position;
	}

	public String getProject() {
		return project;
	}

	public void setProject(final String project) {
		this.project = project;
	}

	public LicenseRequest(final String name, final String surname, final String company, final String email, final String phone) {
		// Chaining to the no-argument constructor fills language, country and token before the
		// supplied fields are set.
		this();
		setName(name);
		setSurname(surname);
		setEmail(email);
		setPhone(phone);
		setCompany(company);
	}

	public LicenseRequest(final String name, final String surname, final String company, final String email, final String phone,
			final String activity, final String position, final String project, final String interest) {
		this();
		setName(name);
		setSurname(surname);
		setEmail(email);
		setPhone(phone);
		setCompany(company);
		setActivity(activity);
		setPosition(position);
		setProject(project);
		setInterest(interest);
	}

	/**
	 * Values are trimmed and then percent-encoded in ISO-8859-1, so " José Luis " becomes
	 * "Jos%E9+Luis". Email and phone are encoded without trimming. The token is trimmed but not
	 * encoded.
	 */
	public String getRequestAsEncodedString() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		sb.append("Language="); //$NON-NLS-1$
		sb.append(URLEncoder.encode(language.trim(), enc));
		sb.append("&FirstName="); //$NON-NLS-1$
		sb.append(URLEncoder.encode(name.trim(), enc));
		sb.append("&LastName=");		 //$NON-NLS-1$
		sb.append(URLEncoder.encode(surname.trim(), enc));
		sb.append("&Company=");		 //$NON-NLS-1$
		sb.append(URLEncoder.encode(company.trim(), enc));
		sb.append("&Country="); //$NON-NLS-1$
		sb.append(URLEncoder.encode(country.trim(), enc));
		sb.append("&Email=");		 //$NON-NLS-1$
		sb.append(URLEncoder.encode(email, enc));
		sb.append("&Phone=");		 //$NON-NLS-1$
		sb.append(URLEncoder.encode(phone, enc));
		sb.append("&Ctoken="); //$NON-NLS-1$
		sb.append(ctoken.trim());

		// Optional parameters follow Ctoken in a fixed order. An empty but non-null value still
		// adds a key, such as "&Activity=".
		if (getActivity() != null) {
			sb.append("&Activity="); //$NON-NLS-1$
			sb.append(URLEncoder.encode(getActivity().trim(), enc));
		}
		if (getPosition() != null) {
			sb.append("&Position="); //$NON-NLS-1$
			sb.append(URLEncoder.encode(getPosition().trim(), enc));
		}
		if (getProject() != null) {
			sb.append("&Project="); //$NON-NLS-1$
			sb.append(URLEncoder.encode(getProject().trim(), enc));
		}
		if (getInterest() != null) {
			sb.append("&Interest="); //$NON-NLS-1$
			sb.append(URLEncoder.encode(getInterest().trim(), enc));
		}
		return sb.toString();
	}

	/**
	 * Builds "Key: value" lines between a localized header and footer taken from Messages. Values
	 * are trimmed but not encoded.
	 */
	public String getRequestAsEmailMessage() {
		final StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("\n"); //$NON-NLS-1$
		sb.append(Messages.getString("LICENSE_REQUEST_EMAIL_HEADER")); //$NON-NLS-1$
		sb.append("\n"); //$NON-NLS-1$
		sb.append("Language: "); //$NON-NLS-1$
		sb.append(language);
		sb.append("\nFirstName: "); //$NON-NLS-1$
		sb.append(name.trim());
		sb.append("\nLastName: "); //$NON-NLS-1$
		sb.append(surname.trim());
		sb.append("\nCompany: "); //$NON-NLS-1$
		sb.append(company.trim());
		sb.append("\nCountry: "); //$NON-NLS-1$
		sb.append(country.trim());
		sb.append("\nEmail: "); //$NON-NLS-1$
		sb.append(email.trim());
		sb.append("\nPhone: "); //$NON-NLS-1$
		sb.append(phone.trim());
		sb.append("\nCtoken: "); //$NON-NLS-1$
		sb.append(ctoken.trim());

		if (getActivity() != null) {
			sb.append("\nActivity: "); //$NON-NLS-1$
			sb.append(getActivity().trim());
		}
		if (getPosition() != null) {
			sb.append("\nPosition: "); //$NON-NLS-1$
			sb.append(getPosition().trim());
		}
		if (getProject() != null) {
			sb.append("\nProject: "); //$NON-NLS-1$
			sb.append(getProject().trim());
		}
		if (getInterest() != null) {
			// The label ends with a newline, so the interest text starts on its own line.
			sb.append("\nInterest:\n"); //$NON-NLS-1$
			sb.append(getInterest().trim());
		}
		// These two acceptance lines are appended to every message, whatever the field values.
		sb.append("\nLicense terms: Accepted"); //$NON-NLS-1$
		sb.append("\nCollect information for the license request: Accepted"); //$NON-NLS-1$
		sb.append("\n\n\n"); //$NON-NLS-1$
		sb.append(Messages.getString("LICENSE_REQUEST_EMAIL_FOOTER")); //$NON-NLS-1$
		sb.append("\n"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * errorMsg needs at least two slots. On failure, slot 0 gets a message for the field and slot
	 * 1 gets a common title. Checks stop at the first failure, in this order: name, surname,
	 * company, email, email format, phone. Only emptiness is tested, so "  " passes here and
	 * becomes empty once trimmed for output.
	 */
	public boolean isValidLicenseRequest(final String[] errorMsg) {
		if (name == null || name.length() == 0) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_NAME"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		if (surname == null || surname.length() == 0) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_SURNAME"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		if (company == null || company.length() == 0) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_COMPANY"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		if (email == null || email.length() == 0) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_EMAIL"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		// The email is matched against a regular expression that defines a
		// valid electronic mail address
		final Pattern r = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"); //$NON-NLS-1$
		final Matcher m = r.matcher(email);
		if (m.matches() == false) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_EMAIL"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		// Phone is checked after the email format, so a bad email is reported first.
		if (phone == null || phone.length() == 0) {
			errorMsg[0] = Messages.getString("LICENSE_REQUEST_INVALID_PHONE"); //$NON-NLS-1$
			errorMsg[1] = Messages.getString("LICENSE_REQUEST_INVALID_DATA_TITLE"); //$NON-NLS-1$
			return false;
		}

		// The optional fields are never validated.
		return true;
	}
}
