/*
 * Persists one user as a Realm object keyed by a numeric id, holding full name, email, team and an
 * active flag; Pin.retroPin() sends the email address as the pin's userName.
 */
package com.belnera.realm;

import io.realm.RealmObject;
import io.realm.UserRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class User extends RealmObject implements UserRealmProxyInterface {

	@PrimaryKey
	public int id;

	public String fullName;
	public String emailAddress;
	public String team;
	public boolean isActive;


	/**
	 * Injects the Realm object context when this instance is a generated proxy, so the accessors
	 * below can reach the stored row.
	 */
	public User() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}


	/**
	 * Getter and setters
	 */
	@Override
	public int realmGet$id() {return id;}

	@Override
	public void realmSet$id(int id) {this.id = id;}

	@Override
	public String realmGet$fullName() {return fullName;}

	@Override
	public void realmSet$fullName(String fullName) {this.fullName = fullName;}

	@Override
	public String realmGet$emailAddress() {return emailAddress;}

	@Override
	public void realmSet$emailAddress(String emailAddress) {this.emailAddress = emailAddress;}

	@Override
	public boolean realmGet$isActive() {return isActive;}

	@Override
	public void realmSet$isActive(boolean isActive) {this.isActive = isActive;}

	@Override
	public String realmGet$team() {return team;}

	@Override
	public void realmSet$team(String team) {this.team = team;}
}
