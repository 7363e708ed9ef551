/*
 * Collects a job offer's details in a form, lets the user pick an image from the gallery, and
 * posts everything to the server as one multipart request. onCreate fills the sector spinner and
 * wires two buttons. The image button starts a pick, onActivityResult passes the returned uri to
 * getPath, and getPath keeps the file path in imagepath, which the submit handler later reads. The
 * upload starts only when the text fields and imagepath are non-empty. The request runs on a
 * worker thread, with the progress dialog, toasts and closing of the form handled on the main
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

public class JobFormActivity extends AppCompatActivity {
    public EditText titre,description, employeur, location, adresse;
    public Spinner categorie;
    /**
     * Empty until getPath stores a picked file's path, which keeps the submit check failing until
     * an image has been chosen; a new pick replaces it.
     */
    public String imagepath= "";
    /**
     * Assigned by the submit handler's switch from the chosen spinner label right before it is
     * sent as the "cat" part, so it reflects the most recent submit attempt.
     */
    public Integer categorieid ;
    public Button addimagebutton;
    /**
     * Checked in onRequestPermissionsResult. The image pick also passes 1 as its request code, but
     * its result comes back through onActivityResult, a separate callback, so the values do not
     * clash.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_form);
        // Runtime permission prompts only exist from API 23 on; earlier devices grant the storage
        // permission at install time, so no check is needed there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                // The request does not block: onCreate finishes building the form straight away,
                // and the user's choice arrives later in onRequestPermissionsResult.
                requestPermission();
            }
        }
        titre = findViewById(R.id.titre);
        description = findViewById(R.id.description);
        categorie = findViewById(R.id.categorie);
        employeur = findViewById(R.id.employeur);
        location = findViewById(R.id.location);
        adresse = findViewById(R.id.adresse);
        addimagebutton = findViewById(R.id.addimagebutton);

        // The same strings serve as the displayed choices and as the case labels of the submit
        // handler's switch, so a label gets its id only when its text, accents and case included,
        // matches a case exactly.
        String[] items = new String[]{"achat-approvisionnement", "Administration" , "Agroalimentaire" , "Assistante" , "Assurances" ,"Automobile" , "Banque" ,"Centres d'appels","Commerce","Commerce de détail","comptabilité","Construction","Consulting","contrôle qualité","Design","développement des affaires","Distribution","Electricité","Electronique","Enseignement","Finance","Gestion","Hôtellerie et tourisme","Immobilier","Industrie","Informatique","Ingenierie","installation-entretien-réparation","Juridique","Marketing","Mécanique","Media - Journalisme","Monteur","Ressource Humaine","Restauration","Santé","Services a la clientele","Technologie de l'information","Télécommunication","Textiles","Transport","vente"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);
        categorie.setAdapter(adapter);
        // Index 0 is pre-selected, so a user who leaves the spinner alone submits
        // "achat-approvisionnement".
        categorie.setSelection(0);


        addimagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Request code 1 is what onActivityResult checks before reading the picked image.
                startActivityForResult(pickPhoto, 1);

            }
        });
        Button submitbutton = findViewById(R.id.submitbutton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is a full match against an empty regex, true only for a zero-length
                // string, so a field containing just a space, " ", counts as filled. imagepath is
                // included, so an image must have been picked before anything is sent.
                if(!titre.getText().toString().matches("")&&!description.getText().toString().matches("")&&!employeur.getText().toString().matches("")&&!location.getText().toString().matches("")&&!location.getText().toString().matches("")&&!adresse.getText().toString().matches("")&&!imagepath.matches("")) {
                    // Every form value is added as one named part of this entity;
                    // BROWSER_COMPATIBLE mode writes part headers the way web browsers do for form
                    // uploads.
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    try {
                        // Text parts use UTF-8 so accented input such as "Hôtellerie" reaches the
                        // server intact. Each part sits in its own try, so a failure drops only
                        // that part and the others are still added.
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
                    // A String switch compares labels with equals, so the selected text picks the
                    // id: for example "Informatique" sets categorieid to 488, and "Monteur" sets
                    // it to 670.
                    switch (categories) {
                        case "achat-approvisionnement":
                            categorieid = 515;
                            break;


                        case "Administration":
                            categorieid = 504;
                            break;
                        case "Assistante":
                            categorieid = 604;
                            break;
                        case "Assurances":
                            categorieid = 520;
                            break;
                        case "Banque" :
                            categorieid =517;
                            break;
                        case "Centres d'appels" :
                            categorieid =489;
                            break;
                        case "Commerce" :
                            categorieid =492;
                            break;
                        case "Commerce de détail" :
                            categorieid =508;
                            break; case "comptabilité" :
                            categorieid =496;
                            break; case "Construction" :
                            categorieid =507;
                            break;
                        case "Consulting" :
                            categorieid =500;
                            break;
                        case "contrôle qualité" :
                            categorieid =522;
                            break;
                        case "Design" :
                            categorieid =499;
                            break;
                        case "développement des affaires" :
                            categorieid =525;
                            break;
                        case "Distribution" :
                            categorieid =518;
                            break;
                        case "Electricité" :
                            categorieid =513;
                            break;
                        case "Electronique" :
                            categorieid =510;
                            break;
                        case "Enseignement" :
                            categorieid =514;
                            break;
                        case "Finance" :
                            categorieid =498;
                            break;
                        case "Gestion" :
                            categorieid =497;
                            break;

                        case "Hôtellerie et tourisme" :
                            categorieid =505;
                            break;
                        case "Immobilier" :
                            categorieid =511;
                            break;
                        case "Industrie" :
                            categorieid =490;
                            break;
                        case "Informatique" :
                            categorieid =488;
                            break; case "Ingenierie" :
                            categorieid =491;
                            break; case "installation-entretien-réparation" :
                            categorieid =526;
                            break;
                        case "Marketing" :
                            categorieid =493;
                            break;
                        case "Mécanique" :
                            categorieid =506;
                            break;
                        case "Media - Journalisme" :
                            categorieid =523;
                            break;
                        case "Monteur" :
                            categorieid =670;
                            break;
                        case "Ressource Humaine" :
                            categorieid =501;
                            break;
                        case "Restauration" :
                            categorieid =521;
                            break;
                        case "Santé" :
                            categorieid =509;
                            break;
                        case "Services a la clientele" :
                            categorieid =503;
                            break;
                        case "Technologie de l'information" :
                            categorieid =487;
                            break; case "Télécommunication" :
                            categorieid =494;
                            break; case "Textiles" :
                            categorieid =519;
                            break;
                        case "Transport" :
                            categorieid =512;
                            break;
                        case "vente" :
                            categorieid =495;
                            break;
                        default:
                            break;
                    }
                    try {
                        // The id consists only of digits, so it is built without the explicit
                        // UTF-8 charset the text parts use.
                        StringBody categorieid_c = new StringBody(categorieid.toString());
                        reqEntity.addPart("cat", categorieid_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The employer text goes in the "employeur" part, the field that takes the
                        // place of the event form's organiser and price fields.
                        StringBody employeur_c = new StringBody(employeur.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("employeur", employeur_c);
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
                        StringBody adresse_c = new StringBody(adresse.getText().toString(), Charset.forName("UTF-8"));
                        reqEntity.addPart("adresse", adresse_c);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(imagepath!=null && imagepath!=""){
                        File imagefile = new File(imagepath);
                        // FileBody reads the file only when the request body is written, so the
                        // picked file must still be readable when the worker thread sends it.
                        FileBody cover = new FileBody(imagefile);
                        reqEntity.addPart("image", cover);
                    }
                    final ProgressDialog dialog = new ProgressDialog(JobFormActivity.this);
                    dialog.setMessage("Enregistrement de votre offre d'emploi...");
                    // Not cancelable, so the user cannot leave the form while the upload runs;
                    // both outcome branches of the worker thread dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();
                    // A fresh client is made on each submit and is shut down at the end of the
                    // worker thread that uses it.
                    final HttpClient httpClient = new DefaultHttpClient();
                    final HttpPost httpPost = new HttpPost("http://marketplace.example/service_emploi.php");
                    httpPost.setEntity(reqEntity);
                    // The blocking request below runs on its own thread, its outcome is shown on the main thread
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Blocks the worker thread until the server responds or the
                                // connection fails.
                                HttpResponse response = httpClient.execute(httpPost);
                                BasicResponseHandler handler = new BasicResponseHandler();
                                // BasicResponseHandler returns the body for success statuses and
                                // throws for status 300 or above, so a rejected offer lands in the
                                // catch block and shows the error toast instead of the success
                                // one.
                                String body = handler.handleResponse(response);
                                Log.i("reponse", body);
                                // Dialogs and toasts must be handled on the main thread, so the
                                // success outcome is posted there from the worker.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),"Votre offre est enregistrée avec succès, elle sera publiée après la validation par nos agents !",Toast.LENGTH_LONG).show();
                                        Handler mHandler = new Handler();
                                        // Finishes the form 200 ms after the success toast is
                                        // queued; because the toast uses the application context
                                        // it stays visible after the activity closes.
                                        mHandler.postDelayed(new Runnable() {
                                            public void run() {
                                                JobFormActivity.this.finish();
                                            }
                                        }, 200);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(),"Une erreur s'est produite lors de l'ajout de votre offre d'emploi",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // Reached after either branch, releasing the client's connections once
                            // the request is over.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }).start();
                }
                else{
                    // Shown when a text field or imagepath is empty; no request is built and the
                    // form stays open for correction.
                    Toast.makeText(getApplicationContext(),"Veuillez renseigner tous les champs et choisir une image", Toast.LENGTH_LONG).show();}
            }
        });



    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful pick is handled; cancelling the picker leaves any earlier imagepath
        // and button label as they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri imagepicked = intent.getData();
            // getPath is called mainly for its side effects of storing imagepath and labelling the
            // button; a null return means no path was stored.
            String extension = getPath(imagepicked);
            if (extension != null) {
                extension = extension.substring(extension.lastIndexOf(".") + 1);
            }
        }
    }


    /**
     * Turns a content uri into a file path using the MediaStore DATA column. When there is a path,
     * it also stores it in imagepath, replacing an earlier pick, and shows the file name on the
     * add-image button.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read, the single row expected for one picked item.
        cursor.moveToFirst();
        // DATA is null when the item has no file path; imagepath and the button text then keep
        // their previous values.
        if(cursor.getString(column_index) != null){
            imagepath = cursor.getString(column_index);
            File f = new File(imagepath);
            addimagebutton.setText(f.getName());
        }
        return cursor.getString(column_index);
    }



    /**
     * Tells whether READ_EXTERNAL_STORAGE is already granted, which decides whether onCreate asks
     * for it.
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

        // The rationale flag is true once the user has denied the permission before; then only a
        // toast is shown and no prompt is made this time.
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
                // grantResults may be empty if the request was interrupted, hence the length check
                // before reading element 0. The result is only logged; the form behaves the same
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
