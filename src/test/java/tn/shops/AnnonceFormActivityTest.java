/*
 * Drives AnnonceFormActivity under Robolectric, from picking images through the gallery intent to
 * a submit that posts to service_annonce on the ShopServices FormTest starts. Tests check the
 * stored parts and the success toast. They also check that a blank field is refused before any
 * request, and that the activity stays open when there is no server or the server replies with an
 * error.
 */
package tn.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnonceFormActivityTest extends FormTest {
    /**
     * One activity per test, as JUnit makes a new instance for each test method; setup() takes it
     * through create, start and resume so its views and listeners exist.
     */
    private final AnnonceFormActivity form = Robolectric.buildActivity(AnnonceFormActivity.class).setup().get();

    private void fill() {
        form.titre.setText("Moto 125");
        form.description.setText("Très bon état");
        form.prix.setText("3000");
        form.emplacement.setText("Sousse");
        form.nomprenom.setText("Ali Ben Salah");
        form.email.setText("ali@example.com");
        form.telephone.setText("22123456");
    }

    @Test
    public void picksImagesInOrderAndPostsTheAd() throws Exception {
        // Tapping the third button first still fills image1path, so images take slots in the order
        // they are picked, not by the button tapped. The first two buttons then show the picked
        // file names.
        String first = pick(form, R.id.addimage3button, "one.jpg", "ONE");
        String second = pick(form, R.id.addimage1button, "two.jpg", "TWO");
        assertEquals(first, form.image1path);
        assertEquals(second, form.image2path);
        assertEquals(new File(first).getName(), form.addimage1button.getText().toString());
        assertEquals(new File(second).getName(), form.addimage2button.getText().toString());
        fill();
        // These positions are checked only through the cat1, cat2 and cat3 codes they must post
        // below.
        form.type.setSelection(1);
        form.categorie.setSelection(1);
        form.souscategorie.setSelection(11);
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        // A file part is kept as a folder named after the part, holding the uploaded file, hence
        // img1/ followed by the file name.
        assertStored("service_annonce", "titre", "Moto 125", "description", "Très bon état", "prix", "3000",
                "location", "Sousse", "person", "Ali Ben Salah", "email", "ali@example.com", "tel", "22123456",
                "cat1", "633", "cat2", "450", "cat3", "636",
                "img1/" + new File(first).getName(), "ONE", "img2/" + new File(second).getName(), "TWO");
        assertEquals("Votre publication est enregistrée avec succès, elle sera publiée après la validation par nos agents !", ShadowToast.getTextOfLatestToast());
        // The activity need only be finishing once the main looper's clock has moved 200 ms past
        // the toast, so a delayed finish still passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(form.isFinishing());
    }

    @Test
    public void refusesAnEmptyField() throws Exception {
        pick(form, R.id.addimage1button, "one.jpg", "ONE");
        fill();
        form.email.setText("");
        // No awaitReply here: a refused form shows its toast at once, with no progress dialog to
        // wait on.
        form.findViewById(R.id.submitbutton).performClick();
        assertEquals("Veuillez renseigner tous les champs et choisir au moin une image", ShadowToast.getTextOfLatestToast());
        assertTrue(storedNothing("service_annonce"));
    }

    @Test
    public void staysOpenWhenTheServiceIsUnreachable() throws Exception {
        pick(form, R.id.addimage1button, "one.jpg", "ONE");
        fill();
        // The server is stopped before the tap, so the connection itself fails rather than the
        // reply.
        services.stop();
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertEquals("Une erreur s'est produite lors de l'ajout de votre publication", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(form.isFinishing());
    }

    @Test
    public void staysOpenWhenTheServiceAnswersAnError() throws Exception {
        // A plain file where the service's folder would go makes ShopServices fail to store and
        // answer 500, which the form must treat as a failure.
        folder.newFile("service_annonce");
        pick(form, R.id.addimage1button, "one.jpg", "ONE");
        fill();
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertEquals("Une erreur s'est produite lors de l'ajout de votre publication", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(form.isFinishing());
    }

    @Test
    public void ignoresAPickWithNoFilePath() {
        // The cloud item yields no file path, so image1path stays empty.
        pickFromCloud(form, R.id.addimage1button);
        assertEquals("", form.image1path);
    }
}
