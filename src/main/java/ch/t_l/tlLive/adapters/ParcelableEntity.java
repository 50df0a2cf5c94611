/*
 * Writes the subclass's class name, then each non-static public field through writeValue in
 * getFields() order. CREATOR reads the name, builds an instance through the first declared
 * constructor with every argument null, then assigns the values back in getFields() order. Reading
 * is correct only while getFields() gives one class's fields in the same order on both sides.
 */
package ch.t_l.tlLive.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Parcelable through its public fields. The class name goes first, so one CREATOR rebuilds any
 * subclass; an inner class gets a null outer instance.
 */
public abstract class ParcelableEntity implements Parcelable {

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getClass().getName());
		try {
			// Static fields such as CREATOR are skipped, so only instance state is written.
			for (Field field : getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers()))
					dest.writeValue(field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static final Parcelable.Creator<ParcelableEntity> CREATOR = new Parcelable.Creator<ParcelableEntity>() {

		public ParcelableEntity createFromParcel(Parcel in) {
			try {
				Class<?> entity_class = Class.forName(in.readString());
				// Every argument is null: a nested class with a no-argument constructor gets an
				// empty array, and an inner class's implicit outer parameter gets null.
				Constructor<?> constructor = entity_class.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				Object[] args = new Object[constructor.getParameterTypes().length];
				ParcelableEntity entity = (ParcelableEntity) constructor.newInstance(args);
				for (Field field : entity_class.getFields()) {
					if (!Modifier.isStatic(field.getModifiers()))
						field.set(entity, in.readValue(entity_class.getClassLoader()));
				}
				return entity;
			} catch (Exception e) {
				// Any reflection or class-loading failure is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		public ParcelableEntity[] newArray(int size) {
			return new ParcelableEntity[size];
		}
	};
}
