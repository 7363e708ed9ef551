/*
 * Collects a listing's text fields, three spinner choices and up to five gallery images, then
 * posts them as one multipart request to a remote script. onCreate wires the views and fills the
 * spinners with fixed French labels. It also gives all five image buttons the same gallery pick,
 * and onActivityResult passes the returned URI to getPath, which fills the first empty image slot.
 * The submit listener checks the form, turns each spinner label into a numeric id, builds the
 * request on the UI thread and sends it on a new thread, reporting back through runOnUiThread. The
 * imageNpath fields are the state shared between getPath and the submit listener, and an empty
 * string marks a free slot.
 */
package tn.shops;

import android.Manifest;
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

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AnnonceFormActivity extends AppCompatActivity{
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; gallery picks also
     * use 1, but their results arrive in onActivityResult, so the two uses do not meet.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    public Spinner type;
    public Spinner categorie;
    public Spinner souscategorie;
    public EditText titre;
    public EditText description;
    public EditText prix;
    public EditText emplacement;
    public EditText nomprenom;
    public EditText email;
    public EditText telephone;
    public Button addimage1button;
    public Button addimage2button;
    public Button addimage3button;
    public Button addimage4button;
    public Button addimage5button;
    /**
     * Paths of picked images, filled in order by getPath; the empty string marks a slot as free,
     * and submit refuses to send while image1path is still empty.
     */
    public String image1path = "";
    public String image2path = "";
    public String image3path = "";
    public String image4path = "";
    public String image5path = "";
    /**
     * Set from the selected spinner labels on each submit and sent as cat1, cat2 and cat3; they
     * hold no value until the first submit reaches the switches.
     */
    public Integer typeid;
    public Integer categorieid;
    public Integer souscategorieid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annonce_form);
        // Runtime permission requests exist only from API 23; on older releases the manifest grant
        // applies and no dialog is shown.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission();
            }
        }

        //edittext declaration
        titre = findViewById(R.id.titre);
        description = findViewById(R.id.description);
        prix = findViewById(R.id.prix);
        emplacement = findViewById(R.id.emplacement);
        nomprenom = findViewById(R.id.nomprenom);
        email = findViewById(R.id.email);
        telephone = findViewById(R.id.telephone);

        //Spinner declaration
        type = findViewById(R.id.type);
        categorie = findViewById(R.id.categorie);
        souscategorie = findViewById(R.id.souscategorie);

        //Button declaration
        addimage1button = findViewById(R.id.addimage1button);
        addimage2button = findViewById(R.id.addimage2button);
        addimage3button = findViewById(R.id.addimage3button);
        addimage4button = findViewById(R.id.addimage4button);
        addimage5button = findViewById(R.id.addimage5button);

        //Spinners data
        String[] typeitems = new String[]{"Vente", "Location"};
        ArrayAdapter<String> typeadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, typeitems);
        type.setAdapter(typeadapter);
        type.setSelection(0);


        categorie = findViewById(R.id.categorie);
        String[] categorieitems = new String[]{"Immobilier", "Véhicules", "Informatique et multimédia", "Loisirs et diversement", "Maison et jardin", "Services"};
        ArrayAdapter<String> categorieadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categorieitems);
        categorie.setAdapter(categorieadapter);
        categorie.setSelection(0);

        souscategorie = findViewById(R.id.souscategorie);
        // All 33 subcategory labels are offered whatever category is chosen; the list is not
        // filtered by the categorie spinner.
        String[] souscategorieitems = new String[]{"Appartements", "Bureau et plateaux", "Commerces et locaux industries", "Duplex",
                "Locations de vacances", "Magasins", "Maisons", "Studio", "Terrain et fermes", "villa", "Voitures", "Motos", "Camions",
                "Bateaux", "Engins agricole", "Pièces et accessoires pour voitures", "Remorques et caravanes", "Accessoires informatiques",
                "Appareils photo et caméra", "Jeux vidéo et consoles", "Ordinateurs", "Téléphones", "Télévision",
                "Animaux", "Art et collections", "Films, livres et magasin", "Instrument de musique", "Sport et loisirs", "Vélos",
                "Décoration", "Electroménager", "Jardin et outils de bricolage", "Meuble"};
        ArrayAdapter<String> souscategorieadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, souscategorieitems);
        souscategorie.setAdapter(souscategorieadapter);
        souscategorie.setSelection(0);

        //Files chooser
        addimage1button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });
        addimage2button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });
        addimage3button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });
        addimage4button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });
        addimage5button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });

        //send the annonce to the server
        Button addannonce = findViewById(R.id.submitbutton);
        addannonce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") treats "" as a regex that matches only the empty string, so a field
                // holding only spaces passes; only the first image is required because getPath
                // always fills slot 1 first.
                if (titre.getText().toString().matches("") ||  description.getText().toString().matches("")
                        || prix.getText().toString().matches("") ||  emplacement.getText().toString().matches("")
                        || nomprenom.getText().toString().matches("") ||  email.getText().toString().matches("")
                        || telephone.getText().toString().matches("") ||  image1path.matches("")) {
                    Toast.makeText(getApplicationContext(), "Veuillez renseigner tous les champs et choisir au moin une image", Toast.LENGTH_LONG).show();
                } else {
                    // Each text part is encoded as UTF-8 so accented input survives; each addPart
                    // has its own try, so a failure is only printed, that one part is left out and
                    // the request is still sent.
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    try {
                        multipartEntity.addPart("titre",new StringBody(titre.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("description",new StringBody(description.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("prix",new StringBody(prix.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("location",new StringBody(emplacement.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("person",new StringBody(nomprenom.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("email",new StringBody(email.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        multipartEntity.addPart("tel",new StringBody(telephone.getText().toString(), Charset.forName("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    //type annonce to id
                    switch (type.getSelectedItem().toString()) {
                        case "Vente":
                            typeid = 634;
                            break;

                        case "Location":
                            typeid = 633;
                            break;
                    }
                    try {
                        multipartEntity.addPart("cat1",new StringBody(typeid.toString()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    //categorie to id
                    switch (categorie.getSelectedItem().toString()) {
                        case "Immobilier":
                            categorieid = 449;
                            break;

                        case "Véhicules":
                            categorieid = 450;
                            break;

                        case "Informatique et multimédia":
                            categorieid = 453;
                            break;

                        case "Loisirs et diversement":
                            categorieid = 660;
                            break;

                        case "Maison et jardin":
                            categorieid = 451;
                            break;

                        case "Services":
                            categorieid = 454;
                            break;
                    }
                    try {
                        multipartEntity.addPart("cat2",new StringBody(categorieid.toString()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    //sous-categorie to id
                    switch (souscategorie.getSelectedItem().toString()) {
                        case "villa":
                            souscategorieid = 618;
                            break;

                        case "Appartements":
                            souscategorieid = 619;
                            break;

                        case "Maisons":
                            souscategorieid = 621;
                            break;

                        case "Magasins":
                            souscategorieid = 622;
                            break;

                        case "Commerces et locaux industries":
                            souscategorieid = 623;
                            break;

                        case "Terrain et fermes":
                            souscategorieid = 624;
                            break;

                        case "Bureau et plateaux":
                            souscategorieid = 625;
                            break;

                        case "Duplex":
                            souscategorieid = 626;
                            break;

                        case "Studio":
                            souscategorieid = 628;
                            break;

                        case "Locations de vacances":
                            souscategorieid = 629;
                            break;

                        case "Voitures":
                            souscategorieid = 635;
                            break;

                        case "Motos":
                            souscategorieid = 636;
                            break;

                        case "Bateaux":
                            souscategorieid = 637;
                            break;

                        case "Camions":
                            souscategorieid = 638;
                            break;

                        case "Pièces et accessoires pour voitures":
                            souscategorieid = 639;
                            break;

                        case "Remorques et caravanes":
                            souscategorieid = 640;
                            break;

                        case "Engins agricole":
                            souscategorieid = 641;
                            break;

                        case "Ordinateurs":
                            souscategorieid = 643;
                            break;

                        case "Téléphones":
                            souscategorieid = 642;
                            break;

                        case "Télévision":
                            souscategorieid = 644;
                            break;

                        case "Accessoires informatiques":
                            souscategorieid = 645;
                            break;

                        case "Appareils photo et caméra":
                            souscategorieid = 646;
                            break;

                        case "Jeux vidéo et consoles":
                            souscategorieid = 647;
                            break;

                        case "Vélos":
                            souscategorieid = 661;
                            break;

                        case "Sport et loisirs":
                            souscategorieid = 662;
                            break;

                        case "Animaux":
                            souscategorieid = 663;
                            break;

                        case "Films, livres et magasin":
                            souscategorieid = 664;
                            break;

                        case "Instrument de musique":
                            souscategorieid = 665;
                            break;

                        case "Art et collections":
                            souscategorieid = 666;
                            break;

                        case "Electroménager":
                            souscategorieid = 649;
                            break;

                        case "Meuble":
                            souscategorieid = 650;
                            break;

                        case "Décoration":
                            souscategorieid = 651;
                            break;

                        case "Jardin et outils de bricolage":
                            souscategorieid = 652;
                            break;
                    }
                    try {
                        multipartEntity.addPart("cat3",new StringBody(souscategorieid.toString()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Each filled slot becomes a file part named img1 to img5, and slots still
                    // holding their initial empty string add no part.
                    if (image1path != null && image1path != "") {
                        File image1file = new File(image1path);
                        multipartEntity.addPart("img1",new FileBody(image1file));
                    }
                    if (image2path != null && image2path != "") {
                        File image2file = new File(image2path);
                        multipartEntity.addPart("img2",new FileBody(image2file));
                    }
                    if (image3path != null && image3path != "") {
                        File image3file = new File(image3path);
                        multipartEntity.addPart("img3",new FileBody(image3file));
                    }
                    if (image4path != null && image4path != "") {
                        File image4file = new File(image4path);
                        multipartEntity.addPart("img4",new FileBody(image4file));
                    }
                    if (image5path != null && image5path != "") {
                        File image5file = new File(image5path);
                        multipartEntity.addPart("img5",new FileBody(image5file));
                    }
                    // The dialog cannot be cancelled, which keeps the form from being submitted
                    // again until the upload thread dismisses it.
                    final ProgressDialog progress = new ProgressDialog(AnnonceFormActivity.this);
                    progress.setMessage("Enregistrement de votre annonce...");
                    progress.setCancelable(false);
                    progress.show();
                    // A new client is built for each submit and shut down at the end of the upload
                    // thread.
                    final HttpClient uploadClient = new DefaultHttpClient();
                    final HttpPost httpPost = new HttpPost("https://annonces.example/service_annonce.php");
                    httpPost.setEntity(multipartEntity);
                    // the upload runs on its own thread, its outcome is shown on the UI thread
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // BasicResponseHandler throws for any status of 300 or above, so an
                                // error reply, like an exception from building or sending the
                                // request, leads to the error toast.
                                new BasicResponseHandler().handleResponse(uploadClient.execute(httpPost));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        Toast.makeText(getApplicationContext(), "Votre publication est enregistrée avec succès, elle sera publiée après la validation par nos agents !", Toast.LENGTH_LONG).show();
                                        // The Handler is created inside runOnUiThread, so it is
                                        // tied to the main thread; the activity closes 200 ms
                                        // after the success toast is shown.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 200);
                                    }
                                });
                            } catch (Exception err) {
                                err.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        // The form stays open so the user can submit again.
                                        Toast.makeText(getApplicationContext(), "Une erreur s'est produite lors de l'ajout de votre publication", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            // Placed after the try/catch, so the connection manager is shut down
                            // after both the success and the error path.
                            uploadClient.getConnectionManager().shutdown();
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            String selectedImagePath = getPath(selectedImageUri);
            if (selectedImagePath != null) {
                String extension = selectedImagePath.substring(selectedImagePath.lastIndexOf(".") + 1);
            }
        }
    }
    /**
     * Queries the media provider for the DATA column of the picked URI and reads the first row;
     * managedQuery lets the activity manage the cursor's lifecycle. It returns the file path, or
     * null when the provider has none. Example: with slots 1 and 2 filled, the next pick goes into
     * image3path and button 3 shows its file name.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        // A picked item with no file path, such as a cloud image, fills no slot.
        if (cursor.getString(column_index) == null) {
            return null;
        }
        // store the picked image in the first free slot
        if(image1path.matches("")) {
            image1path = cursor.getString(column_index);
            
            File image1file = new File(image1path);
            // The button shows only the file's last path segment, so a path ending in
            // /photos/a.jpg shows a.jpg.
            addimage1button.setText(image1file.getName());
        }else if(image2path.matches("")) {
            image2path = cursor.getString(column_index);

            File image2file = new File(image2path);
            addimage2button.setText(image2file.getName());
        }else if(image3path.matches("")) {
            image3path = cursor.getString(column_index);

            File image3file = new File(image3path);
            addimage3button.setText(image3file.getName());
        }else if(image4path.matches("")) {
            image4path = cursor.getString(column_index);

            File image4file = new File(image4path);
            addimage4button.setText(image4file.getName());
        }else if(image5path.matches("")) {
            image5path = cursor.getString(column_index);

            File image5file = new File(image5path);
            addimage5button.setText(image5file.getName());
        }
        // When all five slots are already full, the path is still returned but is stored in no
        // slot, so a sixth pick changes nothing in the form.
        return cursor.getString(column_index);
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is granted; the result is checked once in
     * onCreate.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        // When the system reports that a rationale should be shown, only a toast appears and no
        // dialog is started in that call; otherwise the system dialog opens and its answer arrives
        // in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
            Toast.makeText(this,"Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted, Now you can use local drive .");

                } else {

                    Log.e("value", "Permission Denied, You cannot use local drive .");

                }
                break;
        }
    }
}
