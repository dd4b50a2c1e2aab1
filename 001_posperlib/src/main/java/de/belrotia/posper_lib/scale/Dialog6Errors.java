/*
 * Lists Dialog6 error entries, each pairing a two-digit code string with a description and a
 * severity number.
 */
package de.belrotia.posper_lib.scale;

public enum Dialog6Errors {
   d6_no_error("00","No error",0),
   d6_general_error("01","General error",3),
   d6_parity_error("02","",3)
   ;

   private final String m_code;
   private final String m_description;
   private final int m_severity;

   private Dialog6Errors(String code, String description, int severity) {
      this.m_code = code;
      this.m_description = description;
      this.m_severity = severity;
   }
}
