/*
 * Every setter passes its value to one wrapped android.app.Notification.Builder and returns this
 * for chaining; setStyle hands over the platform style each Style subclass holds, and build
 * returns the platform builder's notification. Only the setters listed here exist, unlike the
 * support library's much larger builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's NotificationCompat: the builder and the three styles
 * the library uses, each handing on to android.app.Notification.Builder and its styles.
 */
public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder(Context context, String channelId) {
			builder = new Notification.Builder(context, channelId);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Builder setVisibility(int visibility) {
			builder.setVisibility(visibility);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setColor(int argb) {
			builder.setColor(argb);
			return this;
		}

		public Builder setStyle(Style style) {
			builder.setStyle(style.platformStyle());
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static abstract class Style {
		abstract Notification.Style platformStyle();
	}

	public static class BigTextStyle extends Style {
		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}

		public BigTextStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public BigTextStyle setSummaryText(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}

		@Override
		Notification.Style platformStyle() {
			return style;
		}
	}

	public static class BigPictureStyle extends Style {
		private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		public BigPictureStyle bigPicture(Bitmap picture) {
			style.bigPicture(picture);
			return this;
		}

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}

		@Override
		Notification.Style platformStyle() {
			return style;
		}
	}

	public static class InboxStyle extends Style {
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		public InboxStyle setBigContentTitle(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		public InboxStyle addLine(CharSequence line) {
			style.addLine(line);
			return this;
		}

		public InboxStyle setSummaryText(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}

		@Override
		Notification.Style platformStyle() {
			return style;
		}
	}
}
