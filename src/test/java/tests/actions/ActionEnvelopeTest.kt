package tests.actions

import api.EnvelopeDefinition
import api.EnvelopeResult
import app.docusign.DocuSignManager
import app.integration.api.DocuSignService
import app.integration.client.AccessTokenProvider
import app.integration.server.DocuSignServer
import app.meet.ServiceTestAccounts
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import we.Credentials
import java.io.File

/** The e-sign action's details screen makes an envelope for its signers and opens its documents. */
@RunWith(RobolectricTestRunner::class)
class ActionEnvelopeTest {

    @Test
    fun envelopeIsMadeForTheChosenSignersAndItsDocumentOpens() = runBlocking {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            DocuSignManager.cacheDir = RuntimeEnvironment.getApplication().cacheDir
            val nda = server.addTemplate("Mutual NDA", "nda.pdf", 3, "Client")
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "gil@example.com", "pw", "Gil", "G").isSuccess)
            val linked = CompletableDeferred<Boolean>()
            DocuSignService.authenticate(this, AuthResult(AuthProvider.DOCUSIGN, "auth-g1"),
                { linked.complete(true) }, { _, _ -> linked.complete(false) })
            assertTrue(linked.await())
            val credentials = Credentials(JSONObject(DocuSignManager.getUserCredentials()))

            val made = CompletableDeferred<EnvelopeResult?>()
            DocuSignService.createEnvelope(
                DocuSignService.getServiceUrl(), nda, "board-9", 4L,
                listOf(EnvelopeDefinition.Signer("1", "Dana Client", "dana@example.com", "u-dana")),
                "NDA for Dana", "please sign", credentials,
                { made.complete(it) }, { _, _ -> made.complete(null) }
            )
            val envelopeId = made.await()!!.envelopeId
            val stored = server.envelope(envelopeId)
            assertEquals("board-9", stored.getString("board_id"))
            assertEquals("NDA for Dana", stored.getString("title"))
            val signer = stored.getJSONArray("signers").getJSONObject(0)
            assertEquals("dana@example.com", signer.getString("email"))
            assertEquals("u-dana", signer.getString("client_user_id"))

            val file = CompletableDeferred<File?>()
            DocuSignService.downloadEnvelopeDocument(this, envelopeId, credentials, "1", "nda.pdf",
                { file.complete(it) }, { _, _ -> file.complete(null) })
            assertTrue(String(file.await()!!.readBytes(), Charsets.ISO_8859_1).contains("/Count 3"))
        } finally {
            server.stop()
        }
    }
}
