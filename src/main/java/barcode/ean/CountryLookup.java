package barcode.ean;

/**
 * Names the country of the GS1 member organisation that issued the prefix of an EAN-13 or UPC-A
 * code, as ISO 3166 codes ("DE", "JP", "US/CA" ...).
 */
final class CountryLookup {

    /**
     * Inclusive ranges of three-digit GS1 prefixes, ordered by their first prefix, with the
     * country each belongs to. Prefixes in no range (restricted, coupons, ISBN/ISSN ...) have none.
     */
    private static final int[][] prefixRanges = {
            {0, 19}, {30, 39}, {60, 139},
            {300, 379}, {380, 380}, {383, 383}, {385, 385}, {387, 387}, {389, 389},
            {400, 440}, {450, 459}, {460, 469}, {470, 470}, {471, 471}, {474, 474}, {475, 475},
            {476, 476}, {477, 477}, {478, 478}, {479, 479}, {480, 480}, {481, 481}, {482, 482},
            {483, 483}, {484, 484}, {485, 485}, {486, 486}, {487, 487}, {488, 488}, {489, 489},
            {490, 499}, {500, 509}, {520, 521}, {528, 528}, {529, 529}, {530, 530}, {531, 531},
            {535, 535}, {539, 539}, {540, 549}, {560, 560}, {569, 569}, {570, 579}, {590, 590},
            {594, 594}, {599, 599}, {600, 601}, {603, 603}, {604, 604}, {608, 608}, {609, 609},
            {611, 611}, {613, 613}, {615, 615}, {616, 616}, {618, 618}, {619, 619}, {620, 620},
            {621, 621}, {622, 622}, {623, 623}, {624, 624}, {625, 625}, {626, 626}, {627, 627},
            {628, 628}, {629, 629}, {640, 649}, {690, 699}, {700, 709}, {729, 729}, {730, 739},
            {740, 740}, {741, 741}, {742, 742}, {743, 743}, {744, 744}, {745, 745}, {746, 746},
            {750, 750}, {754, 755}, {759, 759}, {760, 769}, {770, 771}, {773, 773}, {775, 775},
            {777, 777}, {778, 779}, {780, 780}, {784, 784}, {786, 786}, {789, 790}, {800, 839},
            {840, 849}, {850, 850}, {858, 858}, {859, 859}, {860, 860}, {865, 865}, {867, 867},
            {868, 869}, {870, 879}, {880, 880}, {884, 884}, {885, 885}, {888, 888}, {890, 890},
            {893, 893}, {896, 896}, {899, 899}, {900, 919}, {930, 939}, {940, 949}, {955, 955},
            {958, 958}};

    private static final String[] countries = {
            "US/CA", "US/CA", "US/CA",
            "FR", "BG", "SI", "HR", "BA", "ME",
            "DE", "JP", "RU", "KG", "TW", "EE", "LV",
            "AZ", "LT", "UZ", "LK", "PH", "BY", "UA",
            "TM", "MD", "AM", "GE", "KZ", "TJ", "HK",
            "JP", "GB", "GR", "LB", "CY", "AL", "MK",
            "MT", "IE", "BE/LU", "PT", "IS", "DK", "PL",
            "RO", "HU", "ZA", "GH", "SN", "BH", "MU",
            "MA", "DZ", "NG", "KE", "CI", "TN", "TZ",
            "SY", "EG", "BN", "LY", "JO", "IR", "KW",
            "SA", "AE", "FI", "CN", "NO", "IL", "SE",
            "GT", "SV", "HN", "NI", "CR", "PA", "DO",
            "MX", "CA", "VE", "CH", "CO", "UY", "PE",
            "BO", "AR", "CL", "PY", "EC", "BR", "IT",
            "ES", "CU", "SK", "CZ", "RS", "MN", "KP",
            "TR", "NL", "KR", "KH", "TH", "SG", "IN",
            "VN", "PK", "ID", "AT", "AU", "NZ", "MY",
            "MO"};

    /**
     * Returns the country of the code's prefix, or null when the prefix names none. A twelve-digit
     * UPC-A code is an EAN-13 code with its leading zero left off, so its prefix is "0" followed
     * by its first two digits.
     */
    String lookup(String productCode) {
        String ean13 = productCode.length() == 12 ? "0" + productCode : productCode;
        int prefix = Integer.parseInt(ean13.substring(0, 3));
        for (int i = 0; i < prefixRanges.length; i++) {
            int[] range = prefixRanges[i];
            if (prefix < range[0]) {
                return null;
            }
            if (prefix <= range[1]) {
                return countries[i];
            }
        }
        return null;
    }
}
