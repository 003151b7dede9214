/*
 * Binds the login screen's email, password, form and progress views to the activity's fields by
 * resource id, and routes clicks on the sign-in, register and forgot-password views, plus touches
 * on the image view, to the activity's own handler methods.
 */
package com.belnera.activities.initialization;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.belnera.R;

public class LogInActivity$$ViewInjector {
    /**
     * Each lookup goes through findRequiredView, so any id absent from the inflated layout fails
     * right away, with the quoted text naming the member in the error. Field casts fail if the
     * layout holds a different widget type.
     */
    public static void inject(ButterKnife.Finder finder, final com.belnera.activities.initialization.LogInActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.email, "field 'mEmailView'");
        target.mEmailView = (AppCompatAutoCompleteTextView) view;
        view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
        target.mPasswordView = (EditText) view;
        view = finder.findRequiredView(source, R.id.login_form, "field 'mLoginFormView'");
        target.mLoginFormView = view;
        view = finder.findRequiredView(source, R.id.login_progress, "field 'mProgressView'");
        target.mProgressView = view;
        view = finder.findRequiredView(source, R.id.email_sign_in_button, "method 'onSignInClicked'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onSignInClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.register_button, "method 'onRegisterButtonClicked'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onRegisterButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.tv_forgot_pass, "method 'onForgotPassClicked'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onForgotPassClicked();
            }
        });
        // The handler's boolean is returned to Android, so the activity decides whether the touch
        // is consumed.
        view = finder.findRequiredView(source, R.id.imageView, "method 'onTouch'");
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p0, MotionEvent p1) {
                return target.onTouch(p0, p1);
            }
        });
    }

    /**
     * Only the four fields are cleared; the listeners set in inject stay on their views.
     */
    public static void reset(LogInActivity target) {
        target.mEmailView = null;
        target.mPasswordView = null;
        target.mLoginFormView = null;
        target.mProgressView = null;
    }
}
