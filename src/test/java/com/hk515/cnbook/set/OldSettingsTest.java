/*
 * Robolectric tests of the older settings screens against ApiServer. They cover the password
 * change, phone unbind and rebind with codes, the code countdown across stop and restart, the
 * certificate number and the qualification photo upload. They also cover the old version check and
 * the about and recommended-apps pages. Screens are built directly, or from the accreditation
 * screen with control 1, and each next screen is taken from the one before through open(). Tests
 * change server replies through server.on and data through server.store. They wait by polling,
 * with until() on the main looper or awaitPost() for a worker's post.
 */
package com.hk515.cnbook.set;

import static host.AppStart.popup;
import static host.AppStart.started;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hk515.cnbook.R;
import com.hk515.cnbook.user.UserLoginAct;
import com.hk515.cnbook.user.UserRegisterAccreditation;
import com.hk515.common.PropertiesManage;
import com.hk515.http.JsonLoading;
import com.hk515.upgrad.Version;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/** The older settings screens (reached by no menu), started as they start one another. */
public class OldSettingsTest extends SetTest {

	/**
	 * Sets the field's text directly, as typing would, without key events.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The dialog shown last, once one (not a loading one) shows. */
	private static AlertDialog shownDialog() throws Exception {
		// ProgressDialog extends AlertDialog, so the instanceof check keeps a loading dialog from
		// ending the wait.
		until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits, the main looper not run, until a worker thread has posted its answer. */
	private static void awaitPost(java.util.concurrent.Callable<Boolean> posted) throws Exception {
		// Polls every 20 ms, then gives up silently after 30 seconds, so the caller's later checks
		// decide whether the test fails.
		for (long end = System.currentTimeMillis() + 30000; !posted.call() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
	}

	/** The text of a dialog that BaseActivity.dialog built around a TextView. */
	private static String dialogText(AlertDialog dialog) {
		// The dialog's view is cast straight to TextView, so a dialog built any other way fails
		// here with ClassCastException.
		return ((TextView) Shadows.shadowOf(dialog).getView()).getText().toString();
	}

	/** The old accreditation screen as the settings open it (control 1), and the row's screen. */
	private static <T extends Activity> T fromAccreditation(int row, Class<T> screen) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRegisterAccreditation.class).putExtra("control", 1);
		UserRegisterAccreditation accreditation = Robolectric.buildActivity(UserRegisterAccreditation.class, intent).setup().get();
		// The row click starts the target screen, which open() then takes from the accreditation
		// screen.
		accreditation.findViewById(row).performClick();
		return open(accreditation, screen).get();
	}

	@Test
	public void oldPasswordChangeLogsOffToTheOldLogin() throws Exception {
		logIn("doctor01");
		final SetPasswordAct pwd = Robolectric.buildActivity(SetPasswordAct.class).setup().get();
		type(pwd, R.id.et_newPassword, "111111");
		type(pwd, R.id.et_password, "abc123");
		type(pwd, R.id.et_passwordAgin, "abc123");
		pwd.findViewById(R.id.btn_next).performClick();
		// A wrong old password gets this toast, and the screen stays open.
		assertEquals("旧密码不正确！", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_newPassword, "123456");
		pwd.findViewById(R.id.btn_next).performClick();
		// The screen finishes only after the server accepts, so the success toast is checked after
		// that.
		until("the change", pwd::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// On the server the old password no longer authenticates and the new one does.
		assertNull(server.store.auth("doctor01", "123456"));
		assertNotNull(server.store.auth("doctor01", "abc123"));
		// A password change logs the user out locally and starts the old login screen.
		assertFalse(new PropertiesManage().IsLogin());
		assertEquals(UserLoginAct.class.getName(), started(pwd).getComponent().getClassName());

		// no answer: the loading closes and the network text shows
		logIn("doctor01");
		// An HTML reply instead of JSON cannot be read, which drives the failure path.
		server.on("BookSetup/UpdateDoctorUserPwd", request -> "<html>502</html>");
		final SetPasswordAct again = Robolectric.buildActivity(SetPasswordAct.class).setup().get();
		type(again, R.id.et_newPassword, "abc123");
		type(again, R.id.et_password, "abc456");
		type(again, R.id.et_passwordAgin, "abc456");
		again.findViewById(R.id.btn_next).performClick();
		until("the failure", () -> "您的网络不太给力，请稍候再试！".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog has to close on failure as well.
		assertFalse(again.pdDialog.isShowing());
	}

	@Test
	public void oldPhoneChangeSendsCodesToTheOldThenTheNewNumber() throws Exception {
		logIn("doctor01");
		SetsetphoneAct unbind = Robolectric.buildActivity(SetsetphoneAct.class).setup().get();
		// The unbind screen shows the logged-in user's current phone number.
		assertEquals("13800000001", text(unbind, R.id.set_phone_one));
		unbind.findViewById(R.id.btn_getyzm).performClick();
		// The store keeps the code it sent for each number in captchas.
		assertEquals("验证码已发送，请注意查收", Shadows.shadowOf(shownDialog()).getMessage().toString());
		// the worker thread shows the code the server sent
		assertEquals(server.store.captchas.get("13800000001"), ShadowToast.getTextOfLatestToast());
		// Types in the code the server stored for the old number.
		type(unbind, R.id.set_phone_two, server.store.captchas.get("13800000001"));
		unbind.findViewById(R.id.phone_sure).performClick();

		// Confirming the old number opens the bind screen.
		final SetsetPhoneBindAct bind = open(unbind, SetsetPhoneBindAct.class).get();
		type(bind, R.id.set_phone_one, "13800000002");
		bind.findViewById(R.id.btn_getyzm).performClick();
		// A number another user already holds is refused with this notice.
		assertEquals("该手机号已被使用", Shadows.shadowOf(shownDialog()).getMessage().toString());
		type(bind, R.id.set_phone_one, "13900000009");
		bind.findViewById(R.id.btn_getyzm).performClick();
		// the bind sends the typed code: the server binds only with the code it sent to the number last
		String code = server.store.captchas.put("13900000009", "000000");
		type(bind, R.id.edityzm, code);
		bind.findViewById(R.id.phone_sure).performClick();
		until("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Putting the sent code back makes the same typed code match.
		server.store.captchas.put("13900000009", code);
		// Clears the earlier dialogs so that shownDialog waits for the new one.
		ShadowAlertDialog.reset();
		bind.findViewById(R.id.phone_sure).performClick();
		AlertDialog done = shownDialog();
		// The success text names the number and the user's name held in the store.
		assertEquals("手机：13900000009与用户：张医生绑定成功！", dialogText(done));
		ok(done);
		// The server record now holds the new number.
		assertEquals("13900000009", server.store.user("doctor01").get("Phone").getAsString());
		// logged in again as the server now knows the user
		assertEquals("13900000009", new PropertiesManage().GetUser().getPhone());
	}

	@Test
	public void oldGetCodeCountdownGoesOnWhenTheScreenComesBack() throws Exception {
		logIn("doctor01");
		ActivityController<SetsetphoneAct> unbinding = Robolectric.buildActivity(SetsetphoneAct.class).setup();
		SetsetphoneAct unbind = unbinding.get();
		unbind.findViewById(R.id.btn_getyzm).performClick();
		shownDialog();
		// A full stop and restart right after a code is sent, after which the countdown must still
		// run.
		unbinding.pause().stop().restart().resume();
		countsDown(unbind);
		// a code that arrives while the screen is stopped starts the countdown when it is back
		unbind.findViewById(R.id.btn_getyzm).performClick();
		// handler is the screen's field that the worker posts the code reply to, with what 0.
		Handler answer = ReflectionHelpers.getField(unbind, "handler");
		// Waits until the reply is queued without letting it run.
		awaitPost(() -> answer.hasMessages(0));
		unbinding.pause().stop();
		// Runs the queued reply while the screen is stopped.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		unbinding.restart().resume();
		// A reply handled while the screen was stopped still starts the countdown on resume.
		countsDown(unbind);

		ActivityController<SetsetPhoneBindAct> binding = Robolectric.buildActivity(SetsetPhoneBindAct.class).setup();
		type(binding.get(), R.id.set_phone_one, "13900000009");
		binding.get().findViewById(R.id.btn_getyzm).performClick();
		binding.pause().stop().restart().resume();
		// The bind screen must keep its countdown across the same stop and restart.
		countsDown(binding.get());
	}

	@Test
	public void oldCertificateNumberIsSentThenTheUserLogsInAgain() throws Exception {
		logIn("doctor02");
		// back leaves the screen while nothing was sent
		SetUpDoctorCertificateNumber left = Robolectric.buildActivity(SetUpDoctorCertificateNumber.class).setup().get();
		// With nothing sent, back finishes the screen.
		back(left);
		assertTrue(left.isFinishing());
		final SetUpDoctorCertificateNumber number = fromAccreditation(R.id.accreditation_userNumber,
				SetUpDoctorCertificateNumber.class);
		// Eleven digits are refused with the format toast; the fifteen digits below pass.
		type(number, R.id.txt_CertificateNumber, "31010119900");
		number.findViewById(R.id.btn_numberOk).performClick();
		assertEquals("验证执业证书编码没有15位或格式不正确", ShadowToast.getTextOfLatestToast());
		type(number, R.id.txt_CertificateNumber, "310101199002022");
		number.findViewById(R.id.btn_numberOk).performClick();
		AlertDialog sent = shownDialog();
		assertEquals("修改成功，请等待审核", dialogText(sent));
		ok(sent);
		// After the dialog's button, the screen logs in again and finishes.
		until("the login", number::isFinishing);
		assertEquals("310101199002022", server.store.user("doctor02").get("CertificateNumber").getAsString());
		// The server and the local user both hold the number, which shows the re-login stored
		// fresh data.
		assertEquals("310101199002022", new PropertiesManage().GetUser().getCertificateNumber());
	}

	/** Picks a picture from the gallery for the qualification screen. */
	private static void pick(SetQualificationAct photo) throws Exception {
		// Opens the picture popup and chooses the gallery button.
		photo.findViewById(R.id.btn_uploading).performClick();
		popup().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// the gallery writes the picked picture where the screen asked
		Intent gallery = Shadows.shadowOf(photo).getNextStartedActivityForResult().intent;
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 30 PNG; its width is checked later in the large view.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		// Reading that URI now yields the PNG, as if the gallery had written it there.
		Shadows.shadowOf(photo.getContentResolver()).registerInputStreamSupplier(
				(Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(png.toByteArray()));
		// An OK result with an empty intent, so the screen has to read the picture from its own
		// output URI.
		Shadows.shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent());
	}

	/** Presses the back key. */
	private static void back(Activity screen) {
		// Sends down and then up, as a real key press does.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void oldQualificationPhotoIsUploadedAndShownLarge() throws Exception {
		logIn("doctor02");
		final SetQualificationAct photo = fromAccreditation(R.id.accreditation_img, SetQualificationAct.class);
		pick(photo);
		photo.findViewById(R.id.btn_confirm).performClick();
		AlertDialog sent = shownDialog();
		assertEquals("上传成功", dialogText(sent));
		ok(sent);
		until("the login", photo::isFinishing);
		JsonObject doctor = server.store.user("doctor02");
		// The picture address stored on the server, which the local user must match after the
		// re-login.
		String picture = doctor.get("QualificationPic").getAsString();
		assertEquals(picture, new PropertiesManage().GetUser().getQualificationPic());

		// the kept picture opens large from the screen's image
		SetQualificationAct again = fromAccreditation(R.id.accreditation_img, SetQualificationAct.class);
		// Tapping the shown certificate opens the large viewer with that address.
		again.findViewById(R.id.img_certification).performClick();
		final PatientServiceMaxImageActivity large = open(again, PatientServiceMaxImageActivity.class).get();
		assertEquals(picture, large.getIntent().getStringExtra("ImgPath"));
		// img_show is hidden once the picture has loaded.
		until("the picture", () -> large.findViewById(R.id.img_show).getVisibility() == View.GONE);
		// image is the field of the pic view that holds the decoded bitmap; a width of 40 shows it
		// is the uploaded PNG.
		Bitmap shown = ReflectionHelpers.getField(large.findViewById(R.id.pic), "image");
		assertEquals(40, shown.getWidth());
	}

	@Test
	public void oldQualificationUploadThatFailsCanBeSentAgainAndEveryEndClosesTheLoading() throws Exception {
		logIn("doctor02");
		final SetQualificationAct photo = fromAccreditation(R.id.accreditation_img, SetQualificationAct.class);
		pick(photo);
		// Counts uploads: the first reply is an empty JSON object, the second a refusal, and the
		// third a success.
		final int[] sent = { 0 };
		server.on("BookBasis/UploadPic", request -> ++sent[0] == 1 ? new JsonObject()
				: sent[0] == 2 ? ApiServer.fail("上传失败") : ApiServer.ok("上传成功", null));
		// an answer it cannot read, then a refusal: each ends the upload, and the photo can be sent again
		photo.findViewById(R.id.btn_confirm).performClick();
		// An unreadable answer gives the generic failure toast and must close the loading dialog.
		until("the failure", () -> "操作失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(photo.pdDialog.isShowing());
		photo.findViewById(R.id.btn_confirm).performClick();
		until("the refusal", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// with no stored account the re-login after the upload ends at once
		new PropertiesManage().RemoveConfig(false);
		photo.findViewById(R.id.btn_confirm).performClick();
		ok(shownDialog());
		// The loading dialog closes even though the re-login had no account to use.
		until("the re-login", () -> !photo.pdDialog.isShowing());
		// Exactly three uploads were sent, one for each click.
		assertEquals(3, sent[0]);
		// the user is left here, and back leaves
		back(photo);
		assertTrue(photo.isFinishing());
	}

	@Test
	public void oldVersionCheckOffersOnlyAnotherVersion() throws Exception {
		// Builds the about screen first so that a screen is running when the check shows its toast
		// or dialog.
		Robolectric.buildActivity(SetaboutAct.class).setup();
		Version version = new Version();
		version.validateUpdate(new JsonLoading());
		until("the answer", () -> ShadowToast.shownToastCount() > 0);
		// With the server's default version, the check finds nothing newer.
		assertEquals("当前已经是最新版本无需更新!", ShadowToast.getTextOfLatestToast());
		// The int overload returns 0 here and 1 below, once the server version changes.
		assertEquals(0, version.validateUpdate(new JsonLoading(), 0));

		server.store.settings.setProperty("Version", "1.1");
		// Raising the server version to 1.1 changes the result to 1 and brings up the update
		// prompt.
		assertEquals(1, version.validateUpdate(new JsonLoading(), 0));
		version.validateUpdate(new JsonLoading());
		assertEquals("有新版本发布是否现在更新?", Shadows.shadowOf(shownDialog()).getMessage().toString());
	}

	@Test
	public void oldAboutAndTheRecommendedAppsPageTheServerNames() throws Exception {
		SetaboutAct about = Robolectric.buildActivity(SetaboutAct.class).setup().get();
		assertEquals("关于", text(about, R.id.title_text));
		// a screen closed while the address loads shows nothing more
		ActivityController<SetAppRecommend> closed = Robolectric.buildActivity(SetAppRecommend.class).setup();
		// The screen is destroyed before the page address arrives.
		closed.pause().stop().destroy();
		Handler posted = ReflectionHelpers.getField(closed.get(), "myhandler");
		// myhandler and runnable are fields of the screen; the wait ends once the worker has
		// posted runnable.
		awaitPost(() -> posted.hasCallbacks(ReflectionHelpers.getField(closed.get(), "runnable")));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Running the post after destroy must not create a progress dialog, so pd stays null.
		assertNull(ReflectionHelpers.getField(closed.get(), "pd"));
		SetAppRecommend apps = Robolectric.buildActivity(SetAppRecommend.class).setup().get();
		final WebView web = (WebView) apps.findViewById(R.id.set_webView);
		until("the page", () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
		// The page is the request_url base followed by a fixed query.
		assertEquals(apps.getString(R.string.request_url) + "wap?appType=1&pt=1&al=3",
				Shadows.shadowOf(web).getLastLoadedUrl());
	}
}
