/*
 * Scope marker; a binding carrying it gets one instance per component.
 */
package in.co.fenrilor.fenrilor.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Scope
@Retention(RetentionPolicy.CLASS)
public @interface ApplicationScope {
}
