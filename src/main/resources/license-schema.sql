-- The tables that LicenseCache reads: license groups per app and business object, and modules.
create table if not exists t_lic_licensegroupctrl (fgroupid varchar(36), fbizappid varchar(36), fbizobjectid varchar(36), fmoduleid varchar(36));
create table if not exists t_lic_module (fid varchar(36) primary key, fnumber varchar(100));
