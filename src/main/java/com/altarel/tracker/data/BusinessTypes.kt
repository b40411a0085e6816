/*
 * Maps business type codes to display labels and to expense category lists. A code taken from all
 * is passed to expenseCategories, which matches it by prefix to one of the grouped lists. A code
 * that loses its group prefix before the underscore therefore gets the general list.
 */
package com.altarel.tracker.data

object BusinessTypes {
    /**
     * Each pair is a type code and its label. The code's leading word, such as retail in
     * retail_kiosk, decides its expense categories.
     */
    val all: List<Pair<String, String>> = listOf(
        "general"            to "General / Other",
        "retail_kiosk"       to "Retail: Kiosk / Duka",
        "retail_mitumba"     to "Retail: Mitumba (Clothes)",
        "retail_boutique"    to "Retail: Boutique",
        "retail_mpesa"       to "Retail: M-Pesa Agent",
        "retail_cereals"     to "Retail: Cereals",
        "retail_mamamboga"   to "Retail: Mama Mboga / Green Grocer",
        "retail_gas"         to "Retail: Gas Vendor",
        "retail_wines"       to "Retail: Wines & Spirits",
        "retail_hardware"    to "Retail: Hardware",
        "retail_florist"     to "Retail: Florist",
        "service_salon"      to "Service: Salon / Kinyozi",
        "service_cyber"      to "Service: Cyber Cafe / Printing",
        "service_carwash"    to "Service: Car Wash",
        "service_events"     to "Service: Event Decor / Planning",
        "service_photo"      to "Service: Photography / Video",
        "service_tuition"    to "Service: Tuition / Training",
        "transport_boda"     to "Transport: Boda Boda",
        "transport_tuktuk"   to "Transport: Tuk Tuk",
        "transport_taxi"     to "Transport: Taxi / Uber",
        "transport_matatu"   to "Transport: Matatu",
        "farming_poultry"    to "Farming: Poultry (Chickens)",
        "farming_dairy"      to "Farming: Dairy (Milk)",
        "farming_crops"      to "Farming: Mboga / Horticulture",
        "food_vendor"        to "Food: Vibanda / Street Food",
        "food_catering"      to "Food: Catering",
        "artisan_carpentry"  to "Artisan: Carpentry",
        "artisan_welding"    to "Artisan: Welding"
    )

    /**
     * Keys are tried as prefixes in this insertion order, which mapOf keeps. The general key has
     * to stay, because it is the fallback that getValue relies on.
     */
    private val lists: Map<String, List<String>> = mapOf(
        "retail"    to listOf("Stock / Restock", "Rent", "Permits / License", "Transport / Fare", "Wages", "Packaging", "Other"),
        "service"   to listOf("Supplies / Products", "Rent", "Electricity / Water", "Wages", "Tools / Maintenance", "Other"),
        "transport" to listOf("Fuel", "Service / Oil", "Loan Repayment", "Sacco Fees", "Airtime", "Fines / County", "Other"),
        "farming"   to listOf("Feeds", "Seeds / Chicks", "Meds / Vet", "Water", "Labor", "Transport", "Other"),
        "artisan"   to listOf("Raw Materials", "Tools", "Rent / Shed", "Transport", "Wages", "Other"),
        "food"      to listOf("Ingredients / Food", "Charcoal / Gas", "Packaging", "Transport", "Wages", "Rent", "Other"),
        "housing"   to listOf("Repairs", "Water / Electricity", "Caretaker", "Land Rates", "Other"),
        "general"   to listOf("Stock / Raw Materials", "Rent", "Transport", "Utilities", "Wages", "Other")
    )

    // Picks the category list whose key prefixes the business type, falling back to "general".
    fun expenseCategories(type: String): List<String> {
        // For example, retail_mpesa starts with retail and gets that list. An empty or
        // unrecognised type such as office matches no key and gets general.
        val category = lists.keys.firstOrNull { type.startsWith(it) } ?: "general"
        // getValue cannot throw here, because category is either a key that was found or general,
        // which is always present.
        return lists.getValue(category)
    }
}
