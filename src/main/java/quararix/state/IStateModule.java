package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.user.IUser;

/**
 * What the current request knows: its attributes, its session and the user it acts for. Outside
 * an HTTP request the attributes and the user are kept per thread, and there is no session.
 */
public interface IStateModule {
	Object getRequestAttribute(String name);

	void setRequestAttribute(String name, Object value);

	Object getSessionAttribute(String name);

	IUser getCurrentUser();

	void setCurrentUser(IUser user);

	HttpSession getSession();

	HttpServletRequest getRequest();

	String getOriginalNameOfCurrentUser();
}
