/*
 * Persists a pin status as a Realm object keyed by name, with a group name, an order number, a
 * color int and encoded icon images at two sizes. icon() and smallIcon() decode those bytes into
 * Bitmaps on first request and keep them in two maps on the StatusHelper singleton, keyed by
 * status name, so later calls reuse the decoded image.
 */
package com.belnera.realm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnera.helpers.managers.StatusHelper;

import io.realm.RealmObject;
import io.realm.StatusRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class Status extends RealmObject implements StatusRealmProxyInterface {

	@PrimaryKey
	public String name;
	public String kpiGroupName;
	public int order;
	public int color;
	public byte[] iconBytes;
	public byte[] smallIconBytes;

	public Status() {
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	/**
	 * Returns null when there are no small icon bytes; otherwise the first call for a name decodes
	 * and stores the Bitmap. The cache is keyed by name only, so a status whose bytes change keeps
	 * returning the first decoded Bitmap.
	 */
	public Bitmap smallIcon() {

		if (realmGet$smallIconBytes() == null) return null;

		if (!StatusHelper.getInstance().smallIcons.containsKey(realmGet$name())) {
			StatusHelper.getInstance().smallIcons.put(realmGet$name(), BitmapFactory.decodeByteArray(realmGet$smallIconBytes(), 0, realmGet$smallIconBytes().length));
		}

		return StatusHelper.getInstance().smallIcons.get(realmGet$name());
	}

	/**
	 * Same lookup as smallIcon(), using iconBytes and the bigIcons map.
	 */
	public Bitmap icon() {

		if (realmGet$iconBytes() == null) return null;

		if (!StatusHelper.getInstance().bigIcons.containsKey(realmGet$name())) {
			StatusHelper.getInstance().bigIcons.put(realmGet$name(), BitmapFactory.decodeByteArray(realmGet$iconBytes(), 0, realmGet$iconBytes().length));
		}

		return StatusHelper.getInstance().bigIcons.get(realmGet$name());
	}

	/**
	 * Returns the name, so a Status shown through toString() displays as that name.
	 */
	@Override
	public String toString() {
		return realmGet$name();
	}

	/**
	 * Getters and setters
	 */
	@Override
	public String realmGet$name() {return name;}

	@Override
	public void realmSet$name(String name) {this.name = name;}

	@Override
	public String realmGet$kpiGroupName() {return kpiGroupName;}

	@Override
	public void realmSet$kpiGroupName(String kpiGroupName) {this.kpiGroupName = kpiGroupName;}

	@Override
	public int realmGet$order() {return order;}

	@Override
	public void realmSet$order(int order) {this.order = order;}

	@Override
	public int realmGet$color() {return color;}

	@Override
	public void realmSet$color(int color) {this.color = color;}

	@Override
	public byte[] realmGet$iconBytes() {return iconBytes;}

	@Override
	public void realmSet$iconBytes(byte[] iconBytes) {this.iconBytes = iconBytes;}

	@Override
	public byte[] realmGet$smallIconBytes() {return smallIconBytes;}

	@Override
	public void realmSet$smallIconBytes(byte[] smallIconBytes) {this.smallIconBytes = smallIconBytes;}
}
