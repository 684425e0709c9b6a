/*
 * Interface for obtaining a token directly, through a returned Task, or via registered listeners.
 */
package auth;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

    void addTokenListener(TokenListener listener);

    Task requestToken();

    String getToken();

    interface TokenListener {

        void onToken(String token);

    }

}
