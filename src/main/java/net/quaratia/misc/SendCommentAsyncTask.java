/*
 * Posts a user's name, phone and comment as a multipart form and reports the outcome on the owning
 * activity. onPreExecute shows a cancelable progress dialog, and doInBackground sends the request
 * and reads a JSON "success" flag. Afterwards onPostExecute, or onCancelled after a cancel, closes
 * the dialog. On success a toast is shown and the screen is left through onBackPressed.
 */
package net.quaratia.misc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import net.quaratia.ExtrasActivity;
import net.quaratia.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCommentAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final static String TAG = SendCommentAsyncTask.class.getName();

    private final ExtrasActivity activity;
    /**
     * Set in onPreExecute and used only by UI-thread callbacks. The null checks below cover the
     * case where it was never set.
     */
    private ProgressDialog progressDialog;
    private final String name;
    private final String phone;
    private final String comment;


    /* Constructors */

    public SendCommentAsyncTask(ExtrasActivity activity, String name, String phone, String comment) {
        this.activity = activity;
        this.name = name;
        this.phone = phone;
        this.comment = comment;
    }


    /* Overridden methods */

    @Override
    protected void onPreExecute() {
        // The dialog is indeterminate and cancelable, so backing out of it fires the listener
        // below.
        progressDialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.activityExtras_sendingComment_pleaseWait), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel(true) may interrupt the running request, and it makes AsyncTask
                        // call onCancelled instead of onPostExecute.
                        SendCommentAsyncTask.this.cancel(true);
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts false, so an IOException or a response without a boolean "success" is reported as
        // failure.
        Boolean ret = false;
        try {
            // Set up HttpParams
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 8000);

            // Set up multipart entity
            Charset utf8Charset = Charset.forName("UTF-8");
            MultipartEntity reqEntity = new MultipartEntity();
            // Each value goes out as its own UTF-8 text part, so non-ASCII characters are kept.
            reqEntity.addPart("name", new StringBody(name, utf8Charset));
            reqEntity.addPart("cellphone", new StringBody(phone, utf8Charset));
            reqEntity.addPart("comment", new StringBody(comment, utf8Charset));

            // Initialize HttpClient and HttpPost objects and set HttpParams
            HttpClient client = new DefaultHttpClient(httpParams);
            HttpPost post = new HttpPost("https://www.station.example/send_email.php");
            post.setEntity(reqEntity );

            // Execute HTTP Post Request
            HttpResponse response = client.execute(post);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            response.getEntity().writeTo(baos);
            String respString = new String(baos.toByteArray());
            baos.close();

            Log.d(TAG, "doInBackground() :: respString = " + respString);
            try {
                // For example, {"success":true} yields true. Non-JSON text or a missing key throws
                // JSONException, and ret stays false.
                ret = new JSONObject(respString).getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            System.out.println(respString);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "onPostExecute() :: " + result);
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if(result) {
            Toast.makeText(activity, R.string.activityExtras_sendingComment_success, Toast.LENGTH_LONG).show();
            // The activity is left only after a confirmed send. On failure it stays open.
            activity.onBackPressed();
        }
        else
            Toast.makeText(activity, R.string.activityExtras_sendingComment_failure, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Runs on the UI thread in place of onPostExecute, so no toast is shown when the user
        // cancels.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
