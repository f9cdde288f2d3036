/*
 * Shows a single QR code image and lets the user share it as a PNG. The QR item JSON and a display
 * name arrive as intent extras ("QRItem", "Nombre"). On each onResume a LoadQrImageTask POSTs that
 * item to the bytype endpoint, decodes the "result" string into qrBitmap and loads it into the
 * ImageView with a cross-fade. qrBitmap is shared between the task and the share button's
 * listener, which does nothing until a bitmap exists.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.base.ToolbarActivity;
import app.config.AppConfig;
import app.config.AppUtils;
import app.net.HttpClient2;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.psapp_gaia.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VerQR extends ToolbarActivity {

    /**
     * Null until LoadQrImageTask decodes a response; read by the share listener.
     */
    Bitmap qrBitmap;
    ProgressBar progressBar;
    ImageView qrImage;
    Button shareButton;
    TextView nameText;
    /**
     * Stays null if the "QRItem" extra cannot be parsed as JSON.
     */
    JSONObject qrItem=null;
    String qrName;
    Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_qr);
        initToolbar();

        Bundle extras = getIntent().getExtras();
        try {
            // A JSONException is only logged, so the screen still opens with qrItem null, and
            // qrName is also unset if the parse throws first.
            qrItem=new JSONObject(extras.getString("QRItem"));
            qrName=extras.getString("Nombre");
        } catch (JSONException e) {
            Log.d("QR",e.toString());
        }

        appContext=getApplicationContext();

        progressBar = findViewById(R.id.pbverqr);
        qrImage = findViewById(R.id.imagenVerQR);
        shareButton= findViewById(R.id.btnCompartir);
        nameText = findViewById(R.id.QRNombre);

        // Colours are the reverse of the name label: the button uses a primary background, and the
        // label uses a secondary background.
        shareButton.setBackgroundColor(AppConfig.configuration.getPrimaryColor());
        shareButton.setTextColor(AppConfig.configuration.getSecondaryColor());
        nameText.setBackgroundColor(AppConfig.configuration.getSecondaryColor());
        nameText.setTextColor(AppConfig.configuration.getPrimaryColor());

        nameText.setText(qrName);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to share until the image request has succeeded.
                if (qrBitmap == null)
                    return;
                // The timestamp gives each share a new file name in the app-specific external
                // Pictures directory.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream fOut;

                try {
                    fOut = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 90 has no effect.
                    qrBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    try {
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The authority must match a FileProvider declared for this package, and that
                    // provider's paths must cover this directory, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(appContext, getApplicationContext().getPackageName() + ".provider", file);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // Uses the configured share title when it is non-empty, otherwise the default;
                    // the resulting text is "<title> - <qrName>".
                    String compartir = AppConfig.configuration.getDefaultShareTitle();
                    if (!TextUtils.isEmpty(AppConfig.configuration.getShareTitle()))
                        compartir = AppConfig.configuration.getShareTitle();

                    share.putExtra(Intent.EXTRA_TITLE, compartir + " - " + qrName);
                    share.putExtra(Intent.EXTRA_TEXT, compartir + " - " + qrName);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, null));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The image is requested again on every resume, using the qrItem parsed in onCreate.
        String[] params = new String[1];
        String apiURL = getString(R.string.url_apibase);
        params[0] = "https://" + apiURL + "/api/access/qrcode/bytype";
        new LoadQrImageTask(qrItem).execute(params);
    }

    /**
     * Sends the item as a JSON POST body and returns the response text, or null.
     */
    class LoadQrImageTask extends AsyncTask<String, String, String> {
        JSONObject qrItem;
        public LoadQrImageTask(JSONObject item) {
            progressBar.setVisibility(View.VISIBLE);
            qrItem=item;
        }

        @Override
        protected String doInBackground(String... args) {
            return HttpClient2.postJson(args[0], qrItem);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);

            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The "result" value is turned into a string and decoded by
                    // AppUtils.decodeBitmap; any failure shows the server-problem toast but keeps
                    // the screen open.
                    qrBitmap = AppUtils.decodeBitmap(json.get("result").toString());
                    qrImage.setVisibility(View.VISIBLE);
                    Glide.with(appContext).load(qrBitmap).transition(DrawableTransitionOptions.withCrossFade()).into(qrImage);
                } catch (Exception ex) {
                    Log.e("QR", ex.toString());
                    Toast.makeText(getApplicationContext(), R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
                // Unlike a bad response, a missing response closes the screen.
                finish();
            }
        }
    }
}
