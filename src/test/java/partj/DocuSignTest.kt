package partj

import app.data.Resource
import app.docusign.DSTemplateListViewModel
import app.docusign.DocuSignManager
import app.integration.client.AccessTokenProvider
import app.integration.server.DocuSignServer
import app.meet.ServiceTestAccounts
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import we.Credentials

/** J1: a user links DocuSign, finds a template and makes an envelope of it, on the local server. */
@RunWith(RobolectricTestRunner::class)
class DocuSignTest {

    @Test
    fun linkedAccountListsTemplatesAndSendsAnEnvelope() = runBlocking {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            DocuSignManager.cacheDir = RuntimeEnvironment.getApplication().cacheDir
            val nda = server.addTemplate("Mutual NDA", "nda.pdf", 2, "Client")
            server.addTemplate("Invoice", "invoice.pdf", 1, "Payer")
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess)

            assertFalse(DocuSignManager.isLinked())
            assertNull(DocuSignManager.getTemplates("all", DocuSignManager.getAccessToken(), "", 0, 20))

            val linked = CompletableDeferred<Boolean>()
            DocuSignManager.save(this, AuthResult(AuthProvider.DOCUSIGN, "auth-1"),
                { linked.complete(true) }, { _, _ -> linked.complete(false) })
            assertTrue(linked.await())
            assertTrue(DocuSignManager.isLinked())

            val token = DocuSignManager.getAccessToken()
            val found = DocuSignManager.getTemplates("all", token, "nda", 0, 20)!!.body()!!.templates
            assertEquals(listOf("Mutual NDA"), found.map { it.name })

            val credentials = Credentials(JSONObject(DocuSignManager.getUserCredentials()))
            val draft = DocuSignManager.createDraft(token, nda, credentials)!!
            assertEquals("RESPONSE_OK", draft.responseCode)
            val envelopeId = draft.data!!.id!!
            val recipients = DocuSignManager.getRecipients(token, credentials, envelopeId)!!.recipients!!
            assertEquals(listOf("Client"), recipients.map { it.name })
            val file = DocuSignManager.getDocument(token, envelopeId, "1", "nda.pdf", credentials)!!
            assertTrue(String(file.readBytes(), Charsets.ISO_8859_1).contains("/Count 2"))

            val sent = DocuSignManager.sendEnvelope(token, credentials, envelopeId, "NDA for Ann", null)!!
            assertEquals("RESPONSE_OK", sent.responseCode)
            assertEquals("NDA for Ann", server.envelope(envelopeId).getString("title"))
            assertEquals("sent", server.envelope(envelopeId).getString("status"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun disconnectFromTheTemplatesScreenUnlinks() {
        val server = DocuSignServer.start()
        try {
            AccessTokenProvider.baseUrl = server.baseUrl()
            val client = ServiceTestAccounts.freshService()
            assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").isSuccess)
            runBlocking {
                val linked = CompletableDeferred<Boolean>()
                DocuSignManager.save(this, AuthResult(AuthProvider.DOCUSIGN, "auth-2"),
                    { linked.complete(true) }, { _, _ -> linked.complete(false) })
                assertTrue(linked.await())
            }
            assertTrue(DocuSignManager.isLinked())

            val viewModel = DSTemplateListViewModel()
            viewModel.disconnect()
            val deadline = System.currentTimeMillis() + 10_000
            while (viewModel.disconnectResult.value?.status != Resource.Status.COMPLETED
                && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(10)
            }
            assertEquals(Resource.Status.COMPLETED, viewModel.disconnectResult.value?.status)
            assertFalse(DocuSignManager.isLinked())
            // the link's id is kept for a later relink, and the server no longer serves the account
            assertEquals("auth-2", DocuSignManager.getAuthId())
            runBlocking {
                assertNull(DocuSignManager.getTemplates("all", DocuSignManager.getAccessToken(), "", 0, 20))
            }
        } finally {
            server.stop()
        }
    }
}
