/*
 * Declares HTTP-style requests tied to Identifiable resources: conditional gets that take a
 * last-modified date, and sends with a method name, an optional authentication string and a body.
 * Results reach callbacks with the resource, the response text, the last-modified date and the
 * etag, or a failure. LastModifiedCallback adds a not-modified case. A Delegate supplies
 * authentication text for a body, and the overloads that take a postfix are deprecated.
 */
package com.miletor.shared.services;

import com.miletor.shared.model.Identifiable;

import java.util.Date;

public interface NetworkingService extends AbstractService {

	public final static String NETWORKING_EVENT = "com.miletor.shared.services.category.NETWORKING_EVENT";

	// networking event types

	public final static String ACTION_NETWORK_AVAILABLE = "com.miletor.shared.services.action.NETWORK_AVAILABLE";

	public final static String ACTION_NETWORK_DISAPPEARED = "com.miletor.shared.services.action.NETWORK_DISAPPEARED";

	/**
	 * The last parameter is a LastModifiedCallback, so callers must handle notModified as well as
	 * success and failure.
	 */
	public void get(String url, Date lastModified, Identifiable path, String method,  LastModifiedCallback notifyNotModified);

	public void getAuthenticated(String url, Date lastModified, Identifiable path, String method, LastModifiedCallback callback);

	public void send(String url, String httpMethod, Identifiable body, Callback callback);

	@Deprecated
	public void send(String url, String httpMethod, Identifiable body, String postfix, Callback callback);

	@Deprecated
	public void send(String url, String httpMethod, String authentication, Identifiable body, String postfix, Callback callback);

	@Deprecated
	public void sendAuthenticated(String url, String httpMethod, Identifiable body, String postfix, Callback callback);

	public void send(String url, String httpMethod, String authentication, Identifiable body,  Callback callback);

	public void sendAuthenticated(String url, String httpMethod, String authentication, Identifiable body,  Callback callback);

	@Deprecated
	public void sendAuthenticated(String url, String httpMethod, String authentication, Identifiable body, String postfix, Callback callback);

	/**
	 * Among the non-deprecated sends this is the shortest form, with no explicit authentication or
	 * postfix.
	 */
	public void sendAuthenticated(String url, String httpMethod, Identifiable body, Callback callback);

	public interface Delegate {

		String getAuthentication(Identifiable body);
	}

	public void setDelegate(Delegate authenticationBuilder);

	public interface Callback {

		public void success(Identifiable resource, String content, Date lastModified, String etag);

		public void failure(Identifiable resource);
	}

	public interface LastModifiedCallback extends Callback {

		public void notModified(Identifiable resource, Date lastModified, String etag);

	}

	/**
	 * AuthenticatedCallback does not extend Callback, unlike LastModifiedCallback, so it carries
	 * no success or failure method of its own.
	 */
	public interface AuthenticatedCallback {

		public void notAuthenticationed(Identifiable resource);

	}

}
