/*
 * Runs EventFormActivity under Robolectric: one image is picked through the gallery intent, the
 * text fields and a category spinner are filled, and a submit posts to service_evenement on
 * ShopServices. Tests check the stored parts and toast, refusal of a blank field, staying open
 * with no server, and a pick without a file path.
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
public class EventFormActivityTest extends FormTest {
    /**
     * A fresh activity per test method, taken by setup() through create, start and resume.
     */
    private final EventFormActivity form = Robolectric.buildActivity(EventFormActivity.class).setup().get();

    private void fill() {
        form.titre.setText("Festival de jazz");
        form.description.setText("Trois soirs");
        form.organisateur.setText("Club de Carthage");
        form.prix.setText("20");
        form.location.setText("Théâtre romain");
        form.ville.setText("Carthage");
        form.date.setText("2027-07-14");
        form.heure.setText("21:00");
    }

    @Test
    public void picksAnImageAndPostsTheEvent() throws Exception {
        // Two picks on the one image button keep only the later one: imagepath, the button label
        // and the stored image part must all be the second file's.
        pick(form, R.id.addimagebutton, "brouillon.png", "BROUILLON");
        String image = pick(form, R.id.addimagebutton, "affiche.png", "AFFICHE");
        assertEquals(image, form.imagepath);
        assertEquals(new File(image).getName(), form.addimagebutton.getText().toString());
        fill();
        // This position is checked only through the cat code it must post.
        form.categorie.setSelection(3);
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertStored("service_evenement", "titre", "Festival de jazz", "description", "Trois soirs", "cat", "613",
                "organisateur", "Club de Carthage", "prix", "20", "location", "Théâtre romain", "ville", "Carthage",
                "date", "2027-07-14", "heure", "21:00", "image/" + new File(image).getName(), "AFFICHE");
        assertEquals("Votre événement est enregistré avec succès, il sera publié après la validation par nos agents !", ShadowToast.getTextOfLatestToast());
        // Finishing is expected only after the main looper's clock moves 200 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(form.isFinishing());
    }

    @Test
    public void refusesAnEmptyField() throws Exception {
        pick(form, R.id.addimagebutton, "affiche.png", "AFFICHE");
        fill();
        // A blank hour alone must block the submit; no request is made, so the service folder
        // never appears.
        form.heure.setText("");
        form.findViewById(R.id.submitbutton).performClick();
        assertEquals("Veuillez renseigner tous les champs et choisir une image", ShadowToast.getTextOfLatestToast());
        assertTrue(storedNothing("service_evenement"));
    }

    @Test
    public void staysOpenWhenTheServiceIsUnreachable() throws Exception {
        pick(form, R.id.addimagebutton, "affiche.png", "AFFICHE");
        fill();
        // With the server stopped the connection fails, which must give the error toast and keep
        // the form open.
        services.stop();
        form.findViewById(R.id.submitbutton).performClick();
        awaitReply();
        assertEquals("Une erreur s'est produite lors de l'ajout de votre événement", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(form.isFinishing());
    }

    @Test
    public void ignoresAPickWithNoFilePath() {
        pickFromCloud(form, R.id.addimagebutton);
        assertEquals("", form.imagepath);
    }
}
