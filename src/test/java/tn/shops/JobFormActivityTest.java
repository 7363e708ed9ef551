/*
 * Runs JobFormActivity under Robolectric: one image comes from the gallery intent, five text
 * fields and a category spinner are filled, and a submit posts to service_emploi on ShopServices.
 * Tests check the stored parts and the success toast, refusal of a blank field before any request,
 * staying open with no server, and ignoring a pick with no file path.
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
public class JobFormActivityTest extends FormTest {
    /**
     * A fresh activity per test method; setup() runs create, start and resume.
     */
    private final JobFormActivity form = Robolectric.buildActivity(JobFormActivity.class).setup().get();

    private void fill() {
        form.titre.setText("Developpeur Java");
        form.description.setText("CDI, deux ans d'expérience");
        form.employeur.setText("Soft Sousse");
        form.location.setText("Sousse");
        form.adresse.setText("12 rue de Tunis");
    }

    @Test
    public void picksAnImageAndPostsTheOffer() throws Exception {
        // The second pick overwrites this one, so only the logo's path, name and bytes may show up
        // below.
        pick(form, R.id.addimagebutton, "ancien.png", "ANCIEN");
        String image = pick(form, R.id.addimagebutton, "logo.png", "LOGO");
        assertEquals(image, form.imagepath);
        assertEquals(new File(image).getName(), form.addimagebutton.getText().toString());
        fill();
        // Position 25 is checked only through the cat code it must post.
        form.categorie.setSelection(25);
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertStored("service_emploi", "titre", "Developpeur Java", "description", "CDI, deux ans d'expérience", "cat", "488",
                "employeur", "Soft Sousse", "location", "Sousse", "adresse", "12 rue de Tunis",
                "image/" + new File(image).getName(), "LOGO");
        assertEquals("Votre offre est enregistrée avec succès, elle sera publiée après la validation par nos agents !", ShadowToast.getTextOfLatestToast());
        // Finishing is expected only after the main looper's clock moves 200 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(form.isFinishing());
    }

    @Test
    public void refusesAnEmptyField() throws Exception {
        pick(form, R.id.addimagebutton, "logo.png", "LOGO");
        fill();
        // A blank address alone must stop the submit before any request, so the service folder is
        // never made.
        form.adresse.setText("");
        form.findViewById(R.id.submitbutton).performClick();
        assertEquals("Veuillez renseigner tous les champs et choisir une image", ShadowToast.getTextOfLatestToast());
        assertTrue(storedNothing("service_emploi"));
    }

    @Test
    public void staysOpenWhenTheServiceIsUnreachable() throws Exception {
        pick(form, R.id.addimagebutton, "logo.png", "LOGO");
        fill();
        // Stopping the server before the tap makes the request fail to connect.
        services.stop();
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertEquals("Une erreur s'est produite lors de l'ajout de votre offre d'emploi", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(form.isFinishing());
    }

    @Test
    public void ignoresAPickWithNoFilePath() {
        pickFromCloud(form, R.id.addimagebutton);
        assertEquals("", form.imagepath);
    }
}
