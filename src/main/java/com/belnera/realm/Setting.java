/*
 * Stores one key/value string pair as a Realm object, with key as the primary key so each key has
 * at most one row.
 */
package com.belnera.realm;

import io.realm.RealmObject;
import io.realm.SettingRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Setting extends RealmObject implements SettingRealmProxyInterface {

	@PrimaryKey
	public String key;
	public String value;

	/**
	 * Injects the Realm object context when this instance is a generated proxy, as the other model
	 * constructors do.
	 */
	public Setting() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	@Override
	public String realmGet$key() {return key;}

	@Override
	public void realmSet$key(String key) {this.key = key;}

	@Override
	public String realmGet$value() {return value;}

	@Override
	public void realmSet$value(String value) {this.value = value;}
}
