/*
 * Loads one contact from the legacy Contacts provider and turns it into plain text. getContactInfo
 * queries the given uri and hands the first row to populate. populate resets the fields, reads the
 * name and notes from the People row, then queries organizations, phones and contact methods by
 * the person id, and finally loads the photo. appendTo writes the gathered data in a fixed order
 * of sections. The per-row setters only append to the lists, so reset must run before any new
 * contact is read.
 */
package com.obmetra.send2printer.viewers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactInfo {
	
    /**
     * Splits a name in one of two ways. With a comma, group 2 is the last name and group 3 the
     * first, e.g. "Smith, John" gives last "Smith" and first " John", keeping the leading space.
     * Otherwise the lazy group 5 takes everything before the final whitespace run and group 6
     * takes the last word, e.g. "John Ronald Smith" gives first "John Ronald" and last "Smith". A
     * single word such as "Cher" matches neither form.
     */
    static final Pattern namePattern = Pattern.compile("(([^,]+),(.*))|((.*?)\\s+(\\S+))");
	
    /**
     * Anchored at the very start of the notes, since MULTILINE is not set, and it needs two colons
     * after the word. Group 1 runs up to a semicolon or the end, e.g. "birthday:: 1 May; call
     * later" gives "1 May".
     */
    static final Pattern birthdayPattern = Pattern.compile("^Birthday::\\s*([^;]+)(;\\s*|\\s*$)",
			Pattern.CASE_INSENSITIVE);

	static final String BIRTHDAY_FIELD="Birthday:";

	static final String IMPROP = "X-IM-NICK";
	static final String PROTO_PARAM = "PROTO";
	static final String LABEL_PARAM = "LABEL";
	
	/**
	 * Indexed by the number decoded from IM aux data of the form "pre:N". Any index out of range
	 * falls back to entry 0.
	 */
	static final String[] PROTO = {"AIM","MSN","YAHOO","SKYPE","QQ","GTALK","ICQ","JABBER"};

	
	/**
	 * Only the custom, home and work codes are told apart; every other code prints "Other". The
	 * custom case returns the label as given, which can be null.
	 */
	static public String getTypeString(int contactType, String customLabel) {
		String output = "Other";
		
		switch (contactType) {
		case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
			output = customLabel;
			break;
		case Contacts.ContactMethodsColumns.TYPE_HOME:
			output = "Home";
			break;
		case Contacts.ContactMethodsColumns.TYPE_WORK:
			output = "Work";
			break;
		}
		
		return(output);
	}
	
	/**
	 * Phones and organizations number their types their own way; given their home and work codes,
	 * this reads them as getTypeString does. Custom is 0 everywhere, and organizations have no home.
	 */
	static public String getTypeString(int type, String customLabel, int typeHome, int typeWork) {
		// Phones.TYPE_MOBILE, for example, matches neither the home nor the work code, so it maps
		// to TYPE_OTHER and prints "Other".
		return getTypeString(type == typeHome ? Contacts.ContactMethodsColumns.TYPE_HOME
				: type == typeWork ? Contacts.ContactMethodsColumns.TYPE_WORK
				: type == Contacts.ContactMethodsColumns.TYPE_CUSTOM ? type : Contacts.ContactMethodsColumns.TYPE_OTHER,
				customLabel);
	}
	
	/**
	 * One phone, email, IM or postal row. auxData is set only for IM rows, and only to the
	 * protocol name.
	 */
	static class RowData {
		int type;
		String data;
		boolean preferred;
		String customLabel;
		String auxData;
		
		RowData(int type, String data, boolean preferred, String customLabel) {
			this.type = type;
			this.data = data;
			this.preferred = preferred;
			this.customLabel = customLabel;
			this.auxData = null;
		}

		RowData(int type, String data, boolean preferred) {
			this(type,data,preferred,null);
		}

	}
	

	
	static class OrgData {
		int type;
		String title;
		String company;
		String customLabel;
		
		OrgData(int type, String title, String company, String customLabel) {
			this.type = type;
			this.title = title;
			this.company = company;
			this.customLabel = customLabel;
		}
	}

	
	
	
	
    /**
     * The People._ID as a string. It is concatenated into the "person=" selections and parsed back
     * to a long to build the photo uri.
     */
    String _id;

	
	String firstName;
	String lastName;
	String displayName;
	
	String notes;
	
	String birthday;

	String syncid;

	List<RowData> phones;
	List<RowData> emails;
	List<RowData> ims;
	List<RowData> addrs;
	List<OrgData> orgs;
	
	Bitmap photo;
	
	/**
	 * Clears the scalars and empties the lists in place, so a second populate call on the same
	 * object does not mix in rows from the previous contact.
	 */
	private void reset() {
		_id = null;
		syncid = null;
		displayName = null;
		notes = null;
		birthday = null;
		photo = null;		

		firstName = null;
		lastName = null;
		
		if (phones==null) phones = new ArrayList<RowData>();
		else phones.clear();

		if (emails==null) emails = new ArrayList<RowData>();
		else emails.clear();

		if (addrs==null) addrs = new ArrayList<RowData>();
		else addrs.clear();

		if (orgs==null) orgs = new ArrayList<OrgData>();
		else orgs.clear();

		if (ims==null) ims = new ArrayList<RowData>();
		else ims.clear();
		

	}
	
	/**
	 * peopleCur must already sit on a People row and is not closed here. setPeopleFields has to
	 * run first because the three queries below select by the _id it sets.
	 */
	public void populate(Cursor peopleCur, Context context) {
		reset();
		setPeopleFields(peopleCur);

		String personID = _id;
		Cursor cur;
		ContentResolver cResolver = context.getContentResolver();

		cur = cResolver.query(Contacts.Organizations.CONTENT_URI, null, 
							           "person="+personID, 
							           null,null);

		// An empty cursor fails moveToFirst, so a person with no organizations adds nothing to the
		// list.
		if (cur.moveToFirst()){
			do {
				setOrganizationFields(cur);
			} while (cur.moveToNext());
			
		}
		cur.close();
		


		
		cur = cResolver.query(Contacts.Phones.CONTENT_URI,  null,
						           "person="+personID,
						           null, null);

		if (cur.moveToFirst()){
			do {
				setPhoneFields(cur);
			} while (cur.moveToNext());
		}
		cur.close();
				
		cur = cResolver.query(Contacts.ContactMethods.CONTENT_URI,  null,
	             "person="+personID,
	             null, null);
		
		if (cur.moveToFirst()){
			do {
				setContactMethodsFields(cur);
			} while (cur.moveToNext());
		}
		cur.close();
		
		// get the user's photo
		Uri personUri = 
			ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Long.parseLong(personID));
		// The 0 and null are the placeholder resource and the decoding options.
		photo = Contacts.People.loadContactPhoto(context, personUri, 0, null);
		
	}
	
	void setPeopleFields(Cursor cur) {
		int selectedColumn;

		selectedColumn = cur.getColumnIndex(Contacts.People._ID);
		long nid = cur.getLong(selectedColumn);
		this._id = String.valueOf(nid);

		selectedColumn = cur.getColumnIndex(Contacts.People.NAME);
		// displayName keeps the raw string, while firstName and lastName get the split parts.
		String nameField = displayName = cur.getString(selectedColumn);
		if (nameField!=null) {
		    Matcher m = namePattern.matcher(nameField);
		    if (m.matches()) {
		    	// A non-null group 1 means the comma form matched.
		    	if (m.group(1)!=null) {
			    	
			    	lastName = m.group(2);
			    	firstName = m.group(3);
			    	
		    	}
		    	else {
			    	firstName = m.group(5);
			    	lastName = m.group(6);
		    	}		    
		    }
		    else {
		    	// Reached only when the name has no comma and no whitespace before a last word,
		    	// e.g. "Cher"; the whole name becomes the first name.
		    	firstName = nameField;
		    	lastName = "";
		    }
		}
		else {
	    	lastName = "";
	    	firstName = "";
		}
			    
		selectedColumn = cur.getColumnIndex(Contacts.People.NOTES);
		notes = cur.getString(selectedColumn);
		if (notes!=null) {
			Matcher ppm = birthdayPattern.matcher(notes);
			// replaceFirst removes the birthday prefix and its separator, so "Birthday:: 1 May;
			// call later" leaves the notes as "call later".
			if (ppm.find()) {
				birthday = ppm.group(1);
				notes = ppm.replaceFirst("");
			}
		}

	}

	private void setOrganizationFields(Cursor cur) {
		
		int selectedColumn;
		String company;
		String title;
		int type;
		String customLabel;

		selectedColumn = cur.getColumnIndex(Contacts.Organizations.COMPANY);
		company = cur.getString(selectedColumn);

		selectedColumn = cur.getColumnIndex(Contacts.Organizations.TITLE);
		title	= cur.getString(selectedColumn);
		
		selectedColumn = cur.getColumnIndex(Contacts.Organizations.TYPE);
		type = cur.getInt(selectedColumn);

		customLabel=null;
		// The LABEL column is read only for custom types; customLabel stays null for every other
		// type.
		if (type==Contacts.Organizations.TYPE_CUSTOM) {
			selectedColumn = cur.getColumnIndex(Contacts.Organizations.LABEL);
			customLabel = cur.getString(selectedColumn);
		}
		
		orgs.add(new OrgData(type,title,company,customLabel));
		
	}

	private void setPhoneFields(Cursor cur) {
		
		String customLabel=null;

		int selectedColumn = cur.getColumnIndex(Contacts.PhonesColumns.NUMBER);
		int selectedColumnType = cur.getColumnIndex(Contacts.PhonesColumns.TYPE);
		int selectedColumnIsPrimary = cur.getColumnIndex(Contacts.PhonesColumns.ISPRIMARY);

		int phoneType = cur.getInt(selectedColumnType);
		String phone = cur.getString(selectedColumn);
		// Any non-zero ISPRIMARY counts as preferred.
		boolean preferred = (cur.getInt(selectedColumnIsPrimary)!=0);
		
		
		if (phoneType==Contacts.Phones.TYPE_CUSTOM) {
			customLabel = cur.getString(cur.getColumnIndex(Contacts.Phones.LABEL));
		}
		

		phones.add(new RowData(phoneType,phone,preferred,customLabel));
			
		
	}

	private void setContactMethodsFields(Cursor cur) {
		
		String customLabel=null;

		int selectedColumn = cur.getColumnIndex(Contacts.ContactMethodsColumns.DATA);
		int selectedColumnType = cur.getColumnIndex(Contacts.ContactMethodsColumns.TYPE);
		int selectedColumnKind = cur.getColumnIndex(Contacts.ContactMethodsColumns.KIND);
		int selectedColumnPrimary = cur.getColumnIndex(Contacts.ContactMethodsColumns.ISPRIMARY);
		
		int kind = cur.getInt(selectedColumnKind);
		
		int methodType = cur.getInt(selectedColumnType);
		String methodData = cur.getString(selectedColumn);
		boolean preferred = (cur.getInt(selectedColumnPrimary)!=0);
		
		
		if (methodType==Contacts.ContactMethods.TYPE_CUSTOM) {
			int selectedColumnLabel = cur.getColumnIndex(Contacts.ContactMethods.LABEL);
			customLabel = cur.getString(selectedColumnLabel);
		}
		
		// Rows of any kind other than email, postal or IM are dropped.
		switch (kind) {
		case Contacts.KIND_EMAIL:
			emails.add(new RowData(methodType,methodData,preferred,customLabel));
			break;
		case Contacts.KIND_POSTAL:
			addrs.add(new RowData(methodType,methodData,preferred,customLabel));
			break;

		case Contacts.KIND_IM:
			{
			RowData newRow = new RowData(methodType,methodData,preferred,customLabel);
			
			// Find Ims
			selectedColumn = cur.getColumnIndex(Contacts.ContactMethodsColumns.AUX_DATA);
			String auxData = cur.getString(selectedColumn);
			if (auxData!=null) {
				// "pre:3" gives PROTO[3], and "pre:99" or "pre:x" fall back to PROTO[0].
				// "custom:Foo" gives "Foo", and any other prefix with a colon leaves auxData null.
				// With no colon the whole value is kept. split drops trailing empty fields, so
				// "pre:" has one field and is stored as is.
				String[] auxFields = auxData.split(":");
				if (auxFields.length>1) {
					if (auxFields[0].equalsIgnoreCase("pre")) {
						int protval=0;
						try { 
							// Integer.decode also accepts hex and octal forms such as "0x3".
							protval = Integer.decode(auxFields[1]);
						}
						catch (NumberFormatException e) {}
						if (protval<0 || protval>=PROTO.length) {
							protval=0;
						}
						newRow.auxData = PROTO[protval];
					}
					else {
						if (auxFields[0].equalsIgnoreCase("custom")) {
							newRow.auxData = auxFields[1];
						}
					}
				}
				else {
					newRow.auxData = auxData;
				}
			}
			ims.add(newRow);
			}
			break;
		}
		
	}
	
	public Bitmap getPhoto() {
		return(photo);
	}
	
	
	/**
	 * Writes the sections in a fixed order: name, organizations, phones, emails, IMs, addresses,
	 * notes, birthday. A non-empty section is preceded by a blank line. Null strings such as
	 * displayName or a company are appended as the text "null". The IM auxData is not printed.
	 */
	public void appendTo(StringBuilder buf) {
		

		buf.append("Display Name: " + displayName).append("\n");
		if (orgs.size()>0) {
			buf.append("\n");
		}
		for (OrgData org:orgs) {
			buf.append("Company: " + org.company).append("\n");
			buf.append("   Title: " + org.title).append("\n");
			// Organizations have no home type, so -1 is passed as the home code and no value can
			// map to "Home".
			buf.append("   Type: " + getTypeString(org.type,org.customLabel,-1,Contacts.Organizations.TYPE_WORK)).append("\n");
		}
		
		if (phones.size()>0) {
			buf.append("\n");
		}
		for (RowData phone:phones) {
			// Phones use their own codes, so the phone home and work codes are passed in for
			// mapping.
			buf.append("Phone (").append(getTypeString(phone.type,phone.customLabel,Contacts.Phones.TYPE_HOME,Contacts.Phones.TYPE_WORK)).append("): " + phone.data);
			if (phone.preferred) {
				buf.append(" (preferred)");
			}
			buf.append("\n");
		}
		if (emails.size()>0) {
			buf.append("\n");
		}
		for (RowData email:emails) {
			// Emails, IMs and addresses already use the contact-method codes that the two-argument
			// form expects.
			buf.append("Email (").append(getTypeString(email.type,email.customLabel)).append("): " + email.data);
			if (email.preferred) {
				buf.append(" (preferred)");
			}
			buf.append("\n");
		}

		if (ims.size()>0) {
			buf.append("\n");
		}

		for (RowData im:ims) {
			buf.append("IM (").append(getTypeString(im.type,im.customLabel)).append("): " + im.data);
			if (im.preferred) {
				buf.append(" (preferred)");
			}
			buf.append("\n");
		}
		
		if (addrs.size()>0) {
			buf.append("\n");
		}
		for (RowData addr:addrs) {
			buf.append("Address (").append(getTypeString(addr.type,addr.customLabel)).append("): " + addr.data);
			if (addr.preferred) {
				buf.append(" (preferred)");
			}
			buf.append("\n");
		}
		
		buf.append("\n");
		// The "Notes:" label is always written, even when notes is null.
		buf.append("Notes: ");
		if (notes!=null) {
			buf.append(notes);
		}
		buf.append("\n");

		if (birthday!=null) {
			buf.append("Birthday: " + birthday).append("\n");
		}

	}

	
	/**
	 * If the query returns no rows, there is no such contact and null comes back. The cursor is
	 * closed in every case.
	 */
	public static ContactInfo getContactInfo(Context context, Uri uri) {
		
		ContactInfo contactInfo = new ContactInfo();

		Cursor c=null;
		try                                    
		{    
			c = context.getContentResolver().query(uri, null, null, null, null);

			// Only the first row is read, even when the uri matches several.
			if (c.getCount() > 0) {
	    		c.moveToFirst();
				contactInfo.populate(c,context);
			}
			else contactInfo = null;

		} 
		finally                                
		{
			// c is still null here if query threw.
			if (c!=null)
				c.close();
		} 
		
		return(contactInfo);
        

	}
}
