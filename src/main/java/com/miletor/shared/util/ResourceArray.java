/*
 * Presents an array resource as a read-only List whose elements are read from a TypedArray by
 * index each time they are asked for. Every constructor runs init, which opens the TypedArray and
 * finds the nested array class of the given R class; get needs both. An element that refers to
 * another array is named through ResourceHelper, wrapped in a ResourceMap, and when hasArrays is
 * set may instead come back as a List of strings or null. Iterators, isEmpty and toArray all go
 * through size and get, so nothing is cached between calls.
 */
package com.miletor.shared.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ResourceArray implements List {
	private static final String TAG = "ResourceArray";

	/**
	 * Nested classes of the R class, found in init by simple name; array is the one get passes to
	 * ResourceHelper to name referenced arrays.
	 */
	Class string;
	Class array;
	Class bool;
	Class integer;
	Class r;
	Context ctx;
	TypedArray typedArray;
	Resources resources;
	/**
	 * When false, get returns the ResourceMap for every reference; when true, a map without
	 * reference values becomes a string List, or null if empty.
	 */
	boolean hasArrays = false;
	String myKey = "";

	public ResourceArray(int resId, Context ctx, Class rClass) {
		this.ctx = ctx;
		this.r = rClass;
		init( resId );
	}

	protected ResourceArray(int resId, Context ctx, Class rClass, String key, boolean hasArrays) {
		this.ctx = ctx;
		this.r = rClass;
		myKey = key;
		this.hasArrays = hasArrays;
		init(resId);
	}
	public ResourceArray(int resId, Context ctx, Class rClass, boolean hasArrays) {
		this.ctx = ctx;
		this.r = rClass;
		this.hasArrays = hasArrays;
		init(resId);
	}

	/**
	 * Must run before any get or size, as it sets typedArray. Matching uses contains, so each
	 * field takes the last nested class whose name holds its word. Because of the else-if order, a
	 * name holding both "string" and "array" goes to string, and a class that is never matched
	 * leaves its field null.
	 */
	private void init(int id) {
		resources = ctx.getResources();
		this.typedArray = this.resources.obtainTypedArray( id );
		Class[] classes = r.getDeclaredClasses();
		for(Class c : classes){
			if ( c.getSimpleName().contains( "string" )){
				string = c;
			}else if( c.getSimpleName().contains( "array" )) {
				array = c;
			}else if( c.getSimpleName().contains( "bool" )) {
				bool = c;
			}else if( c.getSimpleName().contains( "integer" )) {
				integer = c;
			}
		}
	}

	@Override
	public void add(int location, Object object) {
		// Every mutator throws RuntimeException, since the list mirrors a fixed resource.
		throw new RuntimeException( this.getClass().getName() + " does not support method add" );
	}

	@Override
	public boolean addAll(int location, Collection collection) {
		throw new RuntimeException( this.getClass().getName() + " does not support method addAll" );
	}

	@Override
	public void clear() {
		throw new RuntimeException( this.getClass().getName() + " does not support method clear" );
	}

	@Override
	public boolean contains(Object object) {
		return false;
	}

	@Override
	public boolean containsAll(Collection collection) {
		return false;
	}

	@Override
	public Object get(int location) {
		// The slot's value type picks the Java form: a string gives a String, a boolean gives a
		// Boolean, a decimal integer gives an Integer, and a reference gives a map or a list; any
		// other type throws TypeNotPresentException.
		int myType = typedArray.peekValue( location ).type;
		switch (myType){
			case TypedValue.TYPE_STRING:
				return typedArray.getString( location );
			case TypedValue.TYPE_REFERENCE:
				// -1 comes back when the slot holds no resource id.
				int ref = typedArray.getResourceId( location, -1 );
				try {
					// Finds the public int field of the array class whose value is ref, which
					// gives that resource's name; null if none matches.
					String id = ResourceHelper.getNameFromResourceId( ref, array );
					// The referenced array's name plus an underscore is passed as a prefix, e.g. a
					// reference to an array named colors gives "colors_".
					ResourceMap map = new ResourceMap( ref, ctx, r, id + "_", hasArrays, false );
					if (!hasArrays){
						return map;
					} else {
						if ( map.hasAnyReferenceValues() ) {
							return map;
						} else {
							// With hasArrays set, an empty map gives null and a map with no
							// reference values is read again as plain strings, e.g. a referenced
							// array of three strings comes back as a three-element List.
							if ( map.isEmpty() )
								return null;
							else
								return Arrays.asList( resources.getStringArray( ref ) );
						}
					}
				} catch ( Resources.NotFoundException nfe ) {
					// If building the map throws NotFoundException, the referenced id is read as a
					// string array instead.
					return Arrays.asList( resources.getStringArray( ref ) );
				}
			case TypedValue.TYPE_INT_BOOLEAN:
				return typedArray.getBoolean( location, false);
			case TypedValue.TYPE_INT_DEC:
				// -1 is the default if the slot has no value.
				return typedArray.getInteger( location, -1 );
			default:
				throw new TypeNotPresentException( this.getClass().getName() + " does not know how to handle type " + typedArray.peekValue( location ).type, null );
		}
	}

	@Override
	public int indexOf(Object object) {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return this.size() == 0;
	}

	@Override
	public Iterator iterator() {
		// The iterator walks indexes 0 to size()-1 and calls get for each one, so a reference
		// element builds a fresh ResourceMap on every pass.
		return new Iterator() {
			int index = 0;

			@Override
			public boolean hasNext() {
				return index < ResourceArray.this.size();
			}

			@Override
			public Object next() {
				return ResourceArray.this.get(index++);
			}

			@Override
			public void remove() {
				throw new RuntimeException( this.getClass().getName() + " does not support method remove" );
			}
		};
	}

	@Override
	public int lastIndexOf(Object object) {
		return 0;
	}

	@Override
	public ListIterator listIterator() {

		// previous decrements before reading, so a next at index 0 followed by previous returns
		// element 0 twice and leaves index at 0.
		return new ListIterator() {

			int index = 0;

			@Override
			public void add(Object object) {
				throw new RuntimeException( this.getClass().getName() + " does not support method add" );
			}

			@Override
			public boolean hasNext() {
				return index < ResourceArray.this.size();
			}

			@Override
			public boolean hasPrevious() {
				return index > 0;
			}

			@Override
			public Object next() {
				return ResourceArray.this.get(index++);
			}

			@Override
			public int nextIndex() {
				return index;
			}

			@Override
			public Object previous() {
				return ResourceArray.this.get(--index);
			}

			@Override
			public int previousIndex() {
				return index - 1;
			}

			@Override
			public void remove() {
				throw new RuntimeException( this.getClass().getName() + " does not support method remove" );
			}

			@Override
			public void set(Object object) {
				throw new RuntimeException( this.getClass().getName() + " does not support method set" );
			}
		};
	}

	@Override
	public Object remove(int location) {
		throw new RuntimeException( this.getClass().getName() + " does not support method remove" );
	}

	@Override
	public boolean remove(Object object) {
		throw new RuntimeException( this.getClass().getName() + " does not support method remove" );
	}

	@Override
	public boolean removeAll(Collection collection) {
		throw new RuntimeException( this.getClass().getName() + " does not support method removeAll" );
	}

	@Override
	public boolean retainAll(Collection collection) {
		throw new RuntimeException( this.getClass().getName() + " does not support method retainAll" );
	}

	@Override
	public Object set(int location, Object object) {
		throw new RuntimeException( this.getClass().getName() + " does not support method set" );
	}

	@Override
	public int size() {
		// The length of the TypedArray that init opened, which stays fixed afterwards.
		return this.typedArray.length();
	}

	@Override
	public List subList(int start, int end) {
		return null;
	}

	@Override
	public Object[] toArray() {
		// Every element is resolved through get, so reference elements are expanded here too.
		Object[] retobj = new Object[this.size()];
		for(int i = 0; i < this.size(); ++i){
			retobj[i] = this.get( i );
		}
		return retobj;
	}

	@Override
	public Object[] toArray(Object[] array) {
		return new Object[0];
	}

	@Override
	public boolean add(Object object) {
		throw new RuntimeException( this.getClass().getName() + " does not support method add" );
	}

	@Override
	public boolean addAll(Collection collection) {
		throw new RuntimeException( this.getClass().getName() + " does not support method addAll" );
	}

	@Override
	public ListIterator listIterator(int location) {
		throw new RuntimeException( this.getClass().getName() + " does not support method listIterator(int location)" );
	}
}
