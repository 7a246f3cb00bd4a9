// Stand-in for the host platform's annotation of that name.
package kd.sdk.annotation;

public @interface SdkPublic {
}
