/*
 * Lets the user pick a role, customer or owner, then sign in with Google, exchanging the Google ID
 * token for a Firebase credential. signIn launches the account picker with request code 1001, and
 * onActivityResult passes the result to Firebase. On success, saveRoleAndProceed writes the role
 * under users/<uid>/role, caches it in shared preferences and routes the user. Customers go to the
 * customer home; owners go to the setup wizard when no shops/<uid> node exists, otherwise to the
 * owner home. selectedRole is read only when the role is saved, so the last card tapped before
 * sign-in completes decides the route.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase

class AuthActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Set only to "customer" or "owner"; selectRole styles any value other than "customer" as
     * owner.
     */
    private var selectedRole = "customer"

    private lateinit var cardCustomer: MaterialCardView
    private lateinit var cardShopOwner: MaterialCardView

    private lateinit var dotCustomer: View
    private lateinit var dotShopOwner: View

    /**
     * The activity is attached to the context LocaleHelper returns, so its resources resolve
     * through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 matches the request code passed in signIn; results for any other request are
        // ignored here.
        if (requestCode == 1001) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled,
                // sending control to the catch block.
                val account = task.getResult(ApiException::class.java)
                // The Google ID token becomes a Firebase credential; no access token is passed.
                val credential = GoogleAuthProvider.getCredential(account?.idToken, null)
                auth.signInWithCredential(credential)
                    .addOnSuccessListener { onSignInSuccess(it) }
                    .addOnFailureListener { showSignInError(it) }
            } catch (e: ApiException) {
                // 12501: the user cancelled the sign-in flow
                if (e.statusCode != 12501) {
                    SnackUtils.error(
                        findViewById(android.R.id.content),
                        getString(R.string.auth_sign_in_error, e.statusCode.toString())
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        auth = FirebaseAuth.getInstance()

        cardCustomer = findViewById(R.id.btnCustomer)
        cardShopOwner = findViewById(R.id.btnShopOwner)

        dotCustomer = findViewById(R.id.dotCustomer)
        dotShopOwner = findViewById(R.id.dotShopOwner)

        cardCustomer.setOnClickListener { selectRole("customer") }
        cardShopOwner.setOnClickListener { selectRole("owner") }

        // Applies the customer styling up front so one card is highlighted from the first display.
        selectRole("customer")

        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener { signIn() }
    }

    /**
     * The chosen card gets the primary stroke at width 6 and the selected background, while the
     * other is reset to the border stroke at width 4; repeat taps on the same card just reapply
     * the same look.
     */
    private fun selectRole(role: String) {
        selectedRole = role

        val defaultBg =
            ContextCompat.getColor(this, R.color.scn_surface)
        val selectedBg =
            ContextCompat.getColor(this, R.color.scn_primary_surface)
        val defaultStroke =
            ContextCompat.getColor(this, R.color.scn_border)

        if (role == "customer") {
            cardCustomer.strokeColor = getColor(R.color.scn_primary)
            cardCustomer.strokeWidth = 6
            cardCustomer.setCardBackgroundColor(selectedBg)
            dotCustomer.setBackgroundResource(R.drawable.bg_radio_selected)

            cardShopOwner.strokeColor = defaultStroke
            cardShopOwner.strokeWidth = 4
            cardShopOwner.setCardBackgroundColor(defaultBg)
            dotShopOwner.setBackgroundResource(R.drawable.bg_radio_unselected)
        } else {
            cardShopOwner.strokeColor = getColor(R.color.scn_primary)
            cardShopOwner.strokeWidth = 6
            cardShopOwner.setCardBackgroundColor(selectedBg)
            dotShopOwner.setBackgroundResource(R.drawable.bg_radio_selected)

            cardCustomer.strokeColor = defaultStroke
            cardCustomer.strokeWidth = 4
            cardCustomer.setCardBackgroundColor(defaultBg)
            dotCustomer.setBackgroundResource(R.drawable.bg_radio_unselected)
        }
    }

    private fun signIn() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Sign out first so the account picker is always shown
        googleSignInClient.signOut().addOnCompleteListener {
            val signInIntent = googleSignInClient.signInIntent
            // The picker's result comes back through onActivityResult under request code 1001.
            startActivityForResult(signInIntent, 1001)
        }
    }

    /**
     * The AuthResult is not read; saveRoleAndProceed takes the user from auth.currentUser instead.
     */
    private fun onSignInSuccess(result: AuthResult) {
        saveRoleAndProceed()
    }

    private fun showSignInError(e: Exception) {
        SnackUtils.error(
            findViewById(android.R.id.content),
            getString(R.string.auth_sign_in_failed, e.message)
        )
    }

    private fun saveRoleAndProceed() {
        // With no signed-in user nothing is saved and the screen stays as it is.
        val uid = auth.currentUser?.uid ?: return
        // The role is captured now, so the callbacks below use the value chosen at save time even
        // if another card is tapped meanwhile.
        val role = selectedRole

        FirebaseDatabase.getInstance().getReference("users")
            .child(uid)
            .child("role")
            .setValue(role)
            .addOnSuccessListener {
                // The role is cached locally only after the database write succeeds, so the two
                // stay in step.
                getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
                    .edit().putString("USER_ROLE", role).apply()

                if (role == "owner") {
                    // An existing shops/<uid> node counts as setup done; a new owner with no node
                    // goes to ShopSetupWizardActivity instead.
                    FirebaseDatabase.getInstance().getReference("shops").child(uid).get()
                        .addOnSuccessListener { snapshot ->
                            startActivity(
                                if (snapshot.exists())
                                    Intent(this, ShopOwnerHomeActivity::class.java)
                                else
                                    Intent(this, ShopSetupWizardActivity::class.java)
                            )
                            // Finishing removes this screen, so Back does not return to sign-in.
                            finish()
                        }
                        .addOnFailureListener {
                            // Fall back to the owner home screen
                            startActivity(Intent(this, ShopOwnerHomeActivity::class.java))
                            finish()
                        }
                } else {
                    startActivity(Intent(this, CustomerHomeActivity::class.java))
                    // The customer path skips the shop lookup and goes straight to the customer
                    // home.
                    finish()
                }
            }
            .addOnFailureListener { showSignInError(it) }
    }
}
