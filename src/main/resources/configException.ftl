<#-- The log entry of a failed start-up or configuration step (conf.exception.ConfigExceptionHandler). -->
Config exception [${id!}] ${message!} (type ${type!}, ref ${refId!}) at ${datetime!}
Description: ${description!}
${stackTrace!}
