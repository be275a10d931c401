package app.config

/** Hosts that stay inside the WebView (with their subdomains) and schemes that always open outside it. */
object UrlRules {
    val allowedHosts = listOf("pedidos.example")

    val externalPrefixes = listOf("tel:", "mailto:", "sms:", "whatsapp:", "intent:", "geo:", "market:")
}
