package app.outset.sharedledger.export

/**
 * The export options the user can choose.
 *
 * - [HTML]: a visual sheet (HTML / PDF).
 * - [CSV]: a spreadsheet.
 * - [JSON]: the raw data.
 */
enum class ExportFormat(val displayName: String, val extension: String, val mimeType: String) {
    /**
     * Extensions carry no leading dot, and each mimeType names the matching file type.
     */
    HTML("Visual Sheet / PDF", "html", "text/html"),
    CSV("Spreadsheet (CSV)", "csv", "text/csv"),
    JSON("Raw Data (JSON)", "json", "application/json"),
}
