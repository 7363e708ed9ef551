/*
 * Collects an event's details in a form, lets the user pick a cover image from the gallery, and
 * posts everything to the server as one multipart request. onCreate fills the category spinner and
 * wires two buttons. The image button starts a pick, onActivityResult passes the returned uri to
 * getPath, and getPath stores the file path in imagepath, which the submit button later reads.
 * Submission goes ahead only when every text field and imagepath are non-empty. The upload runs on
 * a worker thread, while the progress dialog, toasts and closing of the form happen on the main
 * thread.
 */
package tn.shops;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class EventFormActivity extends AppCompatActivity {
    public EditText titre,description, organisateur, prix, location, ville , date,heure;
    public Spinner categorie;
    /**
     * Starts empty so that the submit check fails until getPath has stored a picked file's path; a
     * later pick overwrites it.
     */
    public String imagepath= "";
    /**
     * Set by the submit handler's switch from the spinner label just before it is sent as the
     * "cat" part, so its value reflects the most recent submit attempt.
     */
    public Integer categorieid ;
    public Button addimagebutton;
    /**
     * Matched in onRequestPermissionsResult. The image pick also uses request code 1, but its
     * answer arrives through onActivityResult, a separate callback, so the two do not collide.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event_form);
// Runtime permission prompts exist from API 23 on; on older devices the storage permission is
// granted at install time, so no check is made.
if (Build.VERSION.SDK_INT >= 23) {
    if (!checkPermission()) {
        // The request is asynchronous: onCreate carries on building the form at once, and the
        // user's answer arrives later in onRequestPermissionsResult.
        requestPermission();
    }
}
    titre = findViewById(R.id.titre);
        description = findViewById(R.id.description);
        categorie = findViewById(R.id.categorie);
        organisateur = findViewById(R.id.organisateur);
        prix = findViewById(R.id.prix);
        location = findViewById(R.id.location);
        ville = findViewById(R.id.ville);
        date = findViewById(R.id.date);
        heure = findViewById(R.id.heure);
        addimagebutton = findViewById(R.id.addimagebutton);

        // These labels are both what the user sees and the keys of the submit handler's switch, so
        // each must match its case string exactly, accents included, for a category id to be
        // chosen.
        String[] items = new String[]{"Cinéma", "Coaching" , "Conférence" , "Festival" , "Fête" ,"Foire" , "Formation" ,"Journées portes ouvertes","Séminaire","Spectacle","Théâtre"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);
        categorie.setAdapter(adapter);
        // Pre-selects index 0, so a user who never touches the spinner submits "Cinéma".
        categorie.setSelection(0);


        addimagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Request code 1 is the value onActivityResult tests before reading the picked
                // image.
                startActivityForResult(pickPhoto, 1);

            }
        });
        Button submitbutton = findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is a full regex match against an empty pattern, so it is true only
                // for a zero-length string. A field holding just a space, " ", therefore counts as
                // filled and passes this check.
                if(!titre.getText().toString().matches("")&&!description.getText().toString().matches("")&&!organisateur.getText().toString().matches("")&&!prix.getText().toString().matches("")&&!location.getText().toString().matches("")&&!ville.getText().toString().matches("")&&!date.getText().toString().matches("")&&!heure.getText().toString().matches("")&&!imagepath.matches("")) {
                    // Each form value becomes one named part of this entity; BROWSER_COMPATIBLE
                    // mode writes part headers the way web browsers do for form uploads.
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    try {
                        // Text parts are encoded as UTF-8 so accented input such as "Fête" reaches
                        // the server intact. Each part has its own try, so if one fails only that
                        // part is left out and the rest are still added.
                        StringBody titre_c = new StringBody(titre.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("titre", titre_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    try {
                        StringBody description_c = new StringBody(description.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("description", description_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Map the selected label to the server-side category id
                    String categories = categorie.getSelectedItem().toString();
                    // A switch on a String compares with equals, so the label chosen picks its id:
                    // for example "Fête" sets categorieid to 667, and the "cat" part then carries
                    // "667".
                    switch (categories) {
                        case "Cinéma":
                            categorieid = 603;
                            break;
                        case "Coaching":
                            categorieid = 530;
                            break;
                        case "Conférence":
                            categorieid = 527;
                            break;
                        case "Festival":
                            categorieid = 613;
                            break;
                        case "Fête" :
                            categorieid = 667;
                            break;
                        case "Foire" :
                            categorieid=533;
                            break;
                        case "Formation" :
                            categorieid =529;
                            break;
                        case "Journées portes ouvertes" :
                            categorieid =532;
                            break;
                        case "Séminaire" :
                            categorieid =528;
                            break; case "Spectacle" :
                            categorieid =531;
                            break; case "Théâtre" :
                            categorieid =609;
                            break;
                        default:
                            break;
                    }
                    try {
                        // The id is made only of digits, so unlike the text parts it is built
                        // without an explicit UTF-8 charset.
                        StringBody categorieid_c = new StringBody(categorieid.toString());
                        reqEntity.addPart("cat", categorieid_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody organisateur_c = new StringBody(organisateur.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("organisateur", organisateur_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody prix_c = new StringBody(prix.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("prix", prix_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody location_c = new StringBody(location.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("location", location_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody ville_c = new StringBody(ville.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("ville", ville_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody date_c = new StringBody(date.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("date", date_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        StringBody heure_c = new StringBody(heure.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("heure", heure_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if(imagepath!=null && imagepath!=""){
                        File imagefile = new File(imagepath);
                        // FileBody reads the file when the request body is written, so the picked
                        // file must still be readable when the worker thread sends it.
                        FileBody cover = new FileBody(imagefile);
                        reqEntity.addPart("image", cover);
                    }
                    final ProgressDialog dialog = new ProgressDialog(EventFormActivity.this);
                    dialog.setMessage("Enregistrement de votre événement...");
                    // Not cancelable, so the user cannot back out of the form while the upload is
                    // running; both outcome branches of the worker thread dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();
                    // A new client is created on every submit and shut down at the end of the
                    // worker thread that uses it.
                    final HttpClient httpClient = new DefaultHttpClient();
                    final HttpPost httpPost = new HttpPost("http://marketplace.example/service_evenement.php");
                    httpPost.setEntity(reqEntity);
                    // The blocking request below runs on its own thread, its outcome is shown on the main thread
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Blocks the worker thread until the server answers or the
                                // connection fails.
                                HttpResponse response = httpClient.execute(httpPost);
                                BasicResponseHandler handler = new BasicResponseHandler();
                                // BasicResponseHandler returns the body for success statuses and
                                // throws for status 300 or above, so a rejected request ends in
                                // the catch block and shows the error toast instead.
                                String body = handler.handleResponse(response);
                                Log.i("reponse", body);
                                // Dialogs and toasts must be touched on the main thread, so the
                                // outcome is posted there from the worker.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),"Votre événement est enregistré avec succès, il sera publié après la validation par nos agents !",Toast.LENGTH_LONG).show();
                                        Handler mHandler = new Handler();
                                        // Closes the form 200 ms after the success toast is
                                        // queued; the toast uses the application context, so it
                                        // stays on screen after the activity finishes.
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                EventFormActivity.this.finish();
                                            }
                                        }, 200);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),"Une erreur s'est produite lors de l'ajout de votre événement",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // Runs after either branch and releases the client's connections once
                            // the request is over.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }).start();
                }
                else{
                    // Shown when any text field or imagepath is empty; nothing is sent and the
                    // form stays open.
                    Toast.makeText(getApplicationContext(),"Veuillez renseigner tous les champs et choisir une image", Toast.LENGTH_LONG).show();}
            }
        });



    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a completed pick is handled; if the user cancels, imagepath and the button label
        // keep their earlier values.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri imagepicked = intent.getData();
            // getPath is called mainly for its side effect of storing the path in imagepath and
            // labelling the button; a null return means nothing was stored.
            String extension = getPath(imagepicked);
            if (extension != null) {
                extension = extension.substring(extension.lastIndexOf(".") + 1);
            }
        }
    }


    /**
     * Resolves a content uri to a file path through the MediaStore DATA column. When there is a
     * path, it also stores it in imagepath, replacing an earlier pick, and shows the file name on
     * the add-image button.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery leaves the cursor's lifecycle to the activity, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read, which is the single row expected for one picked item.
        cursor.moveToFirst();
        // A null DATA value means there is no file path for this item, and in that case imagepath
        // and the button text stay unchanged.
        if(cursor.getString(column_index) != null){
            imagepath = cursor.getString(column_index);
            File f = new File(imagepath);
            addimagebutton.setText(f.getName());
        }
        return cursor.getString(column_index);
    }



    /**
     * Reports whether READ_EXTERNAL_STORAGE has already been granted, which decides whether
     * onCreate asks for it.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;

        }

    }
    private void requestPermission() {

        // The rationale flag is true after the user has denied the permission before; in that case
        // only a toast is shown and no prompt is made this time.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)){
            Toast.makeText(this,"Write External Storage permission allows us to do store images. Please allow this permission in App Settings.",Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,new String[]{READ_EXTERNAL_STORAGE},PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before reading element 0. The outcome is only logged; the form works the same
                // either way.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted)
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                else
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                break;
        }
    }
}
