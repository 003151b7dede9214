/*
 * Persists one map pin as a Realm object: address parts, coordinates, status, owning user, and
 * lists of custom values, appointments and change history. Helper methods build display strings
 * for the address and the update time, look up a name custom value, hash the address, and copy the
 * record into the network model with retroPin(). They read through the realmGet$ accessors rather
 * than the fields, so they see the same data on a plain instance and on a Realm-managed proxy that
 * overrides those accessors.
 */
package com.belnera.realm;

import android.text.TextUtils;

import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.SDDefine;

import io.realm.PinRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Pin extends RealmObject implements PinRealmProxyInterface {

	/**
	 * Primary key; retroPin() sends it only when isLocalId is false and the id is not null.
	 */
	@PrimaryKey
	public String id;

	public Status status;
	public boolean sameStatus;
	public String sortStatus;
	public int statusNumberOfChanges;
	public String zip;
	public User user;
	public String street;
	public String state;
	public String houseNumber;
	public String city;
	public String country;
	public String unit;
	public Date creationDate;
	public Date updateDate;
	/**
	 * latitude and longitude are the pin's position, and the userCurrent pair is a separate
	 * coordinate pair; retroPin() sends all four as they are.
	 */
	public double latitude;
	public double longitude;
	public double userCurrentLatitude;
	public double userCurrentLongitude;
	public boolean canEdit;
	public boolean needsRefresh;
	public boolean isLocalId;
	public boolean hasLocalChanges;

	public RealmList<Change> history;
	public RealmList<CustomValue> customValues;
	public RealmList<Appointment> appointments;

	/**
	 * Defaults are set through realmSet$ so that on a managed proxy they land in its storage:
	 * canEdit and needsRefresh start true, hasLocalChanges false.
	 */
	public Pin() {
		// A generated proxy needs its object context injected before the realmSet$ calls below can
		// run on it.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		realmSet$canEdit(true);
		realmSet$needsRefresh(true);
		realmSet$hasLocalChanges(false);
	}

	public String twoLineAddress() {

		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(realmGet$houseNumber())) {
			sb.append(realmGet$houseNumber() + " ");
		}
		if (!TextUtils.isEmpty(realmGet$street())) {
			sb.append(realmGet$street() + " ");
		}
		if (!TextUtils.isEmpty(realmGet$unit())) {
			sb.append("#" + realmGet$unit() + " ");
		}
		// The newline is always added; if the first line is empty, trim() removes it and only the
		// city line remains.
		sb.append("\n");
		if (!TextUtils.isEmpty(realmGet$city())) {
			sb.append(realmGet$city() + ", ");
		}
		if (!TextUtils.isEmpty(realmGet$state())) {
			sb.append(realmGet$state() + " ");
		}
		if (!TextUtils.isEmpty(realmGet$zip())) {
			sb.append(realmGet$zip() + " ");
		}

		// trim() only cuts the ends, so inner spaces stay: houseNumber 12, street Main, city
		// Springfield and state IL give "12 Main \nSpringfield, IL".
		return sb.toString().trim();
	}

	/**
	 * Builds the street line of twoLineAddress() alone: houseNumber 12, street Main and unit 4B
	 * give "12 Main #4B"; with all three empty it returns "".
	 */
	public String oneLineAddress() {

		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(realmGet$houseNumber())) {
			sb.append(realmGet$houseNumber() + " ");
		}
		if (!TextUtils.isEmpty(realmGet$street())) {
			sb.append(realmGet$street() + " ");
		}
		if (!TextUtils.isEmpty(realmGet$unit())) {
			sb.append("#" + realmGet$unit() + " ");
		}

		return sb.toString().trim();
	}

	/**
	 * Returns "" when there is no update date; otherwise it returns the CommonHelpers day label, a
	 * newline, then the time, e.g. 14:05 formats as "2:05 PM" in an English locale.
	 */
	public String niceDate() {

		if (realmGet$updateDate() == null) return "";

		// A new formatter is built on each call, in the default locale and time zone, so no
		// formatter instance is shared.
		SimpleDateFormat format = new SimpleDateFormat("h:mm a");
		String hmDate = format.format(realmGet$updateDate());

		String dateLabel = CommonHelpers.getDayLabel(realmGet$updateDate());

		return dateLabel + "\n" + hmDate;
	}

	/**
	 * Same parts as niceDate(), joined by " at " instead of a newline.
	 */
	public String oneLineDate() {

		if (realmGet$updateDate() == null) return "";

		SimpleDateFormat format = new SimpleDateFormat("h:mm a");
		String hmDate = format.format(realmGet$updateDate());

		String dateLabel = CommonHelpers.getDayLabel(realmGet$updateDate());

		return dateLabel + " at " + hmDate;
	}

	/**
	 * Returns the stringValue of the first custom value whose field is named "name" in any letter
	 * case, which may itself be null, or "" if none matches; every custom value reached needs a
	 * field with a non-null name.
	 */
	public String name() {

		for (CustomValue cv : realmGet$customValues()) {

			if (cv.realmGet$field().realmGet$name().equalsIgnoreCase("name")) {
				return cv.realmGet$stringValue();
			}
		}
		return "";
	}

	/**
	 * Sums the String hash codes of houseNumber, street and city, counting empty or null parts as
	 * 0 and wrapping on int overflow. Order is lost, so swapped parts give the same sum;
	 * houseNumber "A" and street "B" with no city give 65 + 66 = 131.
	 */
	public Integer addressHash() {

		int hash = 0;

		if (!TextUtils.isEmpty(realmGet$houseNumber())) {
			hash += realmGet$houseNumber().hashCode();
		}
		if (!TextUtils.isEmpty(realmGet$street())) {
			hash += realmGet$street().hashCode();
		}

		if (!TextUtils.isEmpty(realmGet$city())) {
			hash += realmGet$city().hashCode();
		}

		return hash;
	}

	/**
	 * Country, creation date, history and the canEdit, needsRefresh and hasLocalChanges flags are
	 * not copied.
	 */
	public com.belnera.retrofit.Pin retroPin() {

		com.belnera.retrofit.Pin pin = new com.belnera.retrofit.Pin();

		com.belnera.retrofit.Pin.Location location = new com.belnera.retrofit.Pin.Location();

		// A local or null id is left unset on the outgoing pin.
		if (!realmGet$isLocalId() && realmGet$id() != null) {
			pin.id = realmGet$id();
		}

		location.street = realmGet$street();
		location.houseNumber = realmGet$houseNumber();
		location.city = realmGet$city();
		location.state = realmGet$state();
		location.zip = realmGet$zip();
		location.unit = realmGet$unit();

		pin.location = location;
		// A missing status goes out as "" rather than null.
		pin.status = realmGet$status() != null ? realmGet$status().realmGet$name() : "";
		pin.saveTheSameStatus = realmGet$sameStatus();
		// userName carries the user's email address and stays unset when there is no user.
		if (realmGet$user() != null) {
			pin.userName = realmGet$user().realmGet$emailAddress();
		}
		pin.latitude = realmGet$latitude();
		pin.longitude = realmGet$longitude();
		pin.userCurrentLatitude = realmGet$userCurrentLatitude();
		pin.userCurrentLongitude = realmGet$userCurrentLongitude();
		// Formatted with whatever format SDDefine.getServerFormat() returns, not the display
		// patterns used above.
		pin.updateDate = SDDefine.getServerFormat().format(realmGet$updateDate());

		// Each entry is keyed by its field's id, with the same string placed in both stringValue
		// and value.
		pin.customValues = new ArrayList<>();
		for (CustomValue c : realmGet$customValues()) {
			com.belnera.retrofit.Pin.CustomValue cv = new com.belnera.retrofit.Pin.CustomValue();
			cv.definitionId = c.realmGet$field().realmGet$id();
			cv.stringValue = c.realmGet$stringValue();
			cv.value = c.realmGet$stringValue();
			pin.customValues.add(cv);
		}


		// Converted in list order by Appointment.fromRealmAppointment.
		pin.appointments = new ArrayList<>();
		for (Appointment a : realmGet$appointments()) {
			pin.appointments.add(com.belnera.retrofit.Appointment.fromRealmAppointment(a));
		}
		return pin;
	}

	/**
	 * Getters and setters
	 */
	@Override
	public String realmGet$id() {return id;}

	@Override
	public void realmSet$id(String id) {this.id = id;}

	@Override
	public Status realmGet$status() {return status;}

	@Override
	public void realmSet$status(Status status) {this.status = status;}

	@Override
	public String realmGet$zip() {return zip;}

	@Override
	public void realmSet$zip(String zip) {this.zip = zip;}

	@Override
	public User realmGet$user() {return user;}

	@Override
	public void realmSet$user(User user) {this.user = user;}

	@Override
	public String realmGet$street() {return street;}

	@Override
	public void realmSet$street(String street) {this.street = street;}

	@Override
	public String realmGet$state() {return state;}

	@Override
	public void realmSet$state(String state) {this.state = state;}

	@Override
	public String realmGet$houseNumber() {return houseNumber;}

	@Override
	public void realmSet$houseNumber(String houseNumber) {this.houseNumber = houseNumber;}

	@Override
	public String realmGet$city() {return city;}

	@Override
	public void realmSet$city(String city) {this.city = city;}

	@Override
	public Date realmGet$updateDate() {return updateDate;}

	@Override
	public void realmSet$updateDate(Date updateDate) {this.updateDate = updateDate;}

	@Override
	public RealmList<Change> realmGet$history() {return history;}

	/**
	 * The list setters take a raw RealmList, matching the methods they override.
	 */
	@Override
	public void realmSet$history(RealmList history) {this.history = history;}

	@Override
	public RealmList<CustomValue> realmGet$customValues() {return customValues;}

	@Override
	public void realmSet$customValues(RealmList customValues) {this.customValues = customValues;}

	@Override
	public Date realmGet$creationDate() {return creationDate;}

	@Override
	public void realmSet$creationDate(Date creationDate) {this.creationDate = creationDate;}

	@Override
	public boolean realmGet$sameStatus() {return sameStatus;}

	@Override
	public void realmSet$sameStatus(boolean sameStatus) {this.sameStatus = sameStatus;}

	@Override
	public double realmGet$latitude() {return latitude;}

	@Override
	public void realmSet$latitude(double latitude) {this.latitude = latitude;}

	@Override
	public double realmGet$userCurrentLatitude() {return userCurrentLatitude;}

	@Override
	public void realmSet$userCurrentLatitude(double userCurrentLatitude) {this.userCurrentLatitude = userCurrentLatitude;}

	@Override
	public double realmGet$userCurrentLongitude() {return userCurrentLongitude;}

	@Override
	public void realmSet$userCurrentLongitude(double userCurrentLongitude) {this.userCurrentLongitude = userCurrentLongitude;}

	@Override
	public double realmGet$longitude() {return longitude;}

	@Override
	public void realmSet$longitude(double longitude) {this.longitude = longitude;}

	@Override
	public boolean realmGet$canEdit() {return canEdit;}

	@Override
	public void realmSet$canEdit(boolean canEdit) {this.canEdit = canEdit;}

	@Override
	public String realmGet$country() {return country;}

	@Override
	public void realmSet$country(String country) {this.country = country;}

	@Override
	public boolean realmGet$needsRefresh() {return needsRefresh;}

	@Override
	public void realmSet$needsRefresh(boolean needsRefresh) {this.needsRefresh = needsRefresh;}

	@Override
	public String realmGet$sortStatus() {return sortStatus;}

	@Override
	public void realmSet$sortStatus(String sortStatus) {this.sortStatus = sortStatus;}

	@Override
	public String realmGet$unit() {return unit;}

	@Override
	public void realmSet$unit(String unit) {this.unit = unit;}

	@Override
	public int realmGet$statusNumberOfChanges() {return statusNumberOfChanges;}

	@Override
	public void realmSet$statusNumberOfChanges(int statusNumberOfChanges) {this.statusNumberOfChanges = statusNumberOfChanges;}

	@Override
	public boolean realmGet$isLocalId() {return isLocalId;}

	@Override
	public void realmSet$isLocalId(boolean isLocalId) {this.isLocalId = isLocalId;}

	@Override
	public boolean realmGet$hasLocalChanges() {return hasLocalChanges;}

	@Override
	public void realmSet$hasLocalChanges(boolean hasLocalChanges) {this.hasLocalChanges = hasLocalChanges;}

	@Override
	public RealmList<Appointment> realmGet$appointments() {
		return appointments;
	}

	@Override
	public void realmSet$appointments(RealmList appointments) {
		this.appointments = appointments;
	}
}
