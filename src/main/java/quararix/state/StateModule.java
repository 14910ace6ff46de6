package quararix.state;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * Binds each request to its thread. The logged-in user is kept in the HTTP session under
 * CURRENT_USER; setCurrentUser puts another user in its place for the rest of the thread's
 * request.
 */
public class StateModule implements IStateModule {
	public static final String CURRENT_USER = "CURRENT_USER";

	private final ThreadLocal<HttpServletRequest> requests = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<Map<String, Object>> attributes = ThreadLocal.withInitial(HashMap::new);
	private final ThreadLocal<IUser> users = new ThreadLocal<IUser>();

	public void bind(HttpServletRequest request) {
		requests.set(request);
	}

	/**
	 * Ends what the thread knows of its request: the request, its thread attributes and the user
	 * set for the thread.
	 */
	public void unbind() {
		requests.remove();
		attributes.remove();
		users.remove();
	}

	public Object getRequestAttribute(String name) {
		HttpServletRequest request = requests.get();
		return request == null ? attributes.get().get(name) : request.getAttribute(name);
	}

	public void setRequestAttribute(String name, Object value) {
		HttpServletRequest request = requests.get();
		if (request == null) {
			attributes.get().put(name, value);
		} else {
			request.setAttribute(name, value);
		}
	}

	public Object getSessionAttribute(String name) {
		HttpSession session = getSession();
		return session == null ? null : session.getAttribute(name);
	}

	public IUser getCurrentUser() {
		IUser user = users.get();
		return user != null ? user : (IUser) getSessionAttribute(CURRENT_USER);
	}

	public void setCurrentUser(IUser user) {
		users.set(user);
	}

	public HttpSession getSession() {
		HttpServletRequest request = requests.get();
		return request == null ? null : request.getSession();
	}

	public HttpServletRequest getRequest() {
		return requests.get();
	}

	/**
	 * The name of the user who logged in, also while another user is set for the thread.
	 */
	public String getOriginalNameOfCurrentUser() {
		IUser user = (IUser) getSessionAttribute(CURRENT_USER);
		return user == null ? null : user.getName();
	}
}
