// Swagger UI of an A37 plug-in: the definition is served at <plug-in URL>/api/services/openapi.yaml
window.onload = function() {
  window.ui = SwaggerUIBundle({
    url: "../api/services/openapi.yaml",
    dom_id: "#swagger-ui",
    deepLinking: true,
    presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
    plugins: [SwaggerUIBundle.plugins.DownloadUrl],
    layout: "StandaloneLayout"
  });
};
