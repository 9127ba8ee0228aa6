package app.widget;

/**
 * ThemeContextWrapper tests getResources() against this type with instanceof.
 */
public abstract class ResourcesWrapperBase extends CaptureParams {
}
