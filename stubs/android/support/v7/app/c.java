package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk name of the support library's alert dialog that the screen calls: its
 * builder c.a hands each call on to the served AlertDialog.Builder.
 */
public class c {

	public static class Params {
		public final Context a;
		public CharSequence f;

		Params(Context context) { a = context; }
	}

	public static class a {
		public final Params a;
		private final AlertDialog.Builder builder;

		public a(Context context) {
			a = new Params(context);
			builder = new AlertDialog.Builder(context);
		}

		/** The message. */
		public a b(CharSequence message) { builder.setMessage(message); return this; }

		/** The positive button. */
		public a a(DialogInterface.OnClickListener listener) { builder.setPositiveButton(android.R.string.ok, listener); return this; }

		/** The negative button. */
		public a b(DialogInterface.OnClickListener listener) { builder.setNegativeButton(android.R.string.cancel, listener); return this; }

		public a a(DialogInterface.OnCancelListener listener) { builder.setOnCancelListener(listener); return this; }

		/** The content view. */
		public a a(View view) { builder.setView(view); return this; }

		/** Creates the dialog with the title set in the params. */
		public AlertDialog a() { return builder.setTitle(a.f).create(); }
	}
}
